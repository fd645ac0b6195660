/*
 * Holds a stylesheet as a Kotlin string that builds a themed look from CSS custom properties set
 * by attributes on the html element. The :root rules give light defaults. data-theme="dark" swaps
 * the neutral colors, data-color sets the three accent colors, data-corner sets a radius
 * multiplier, and data-material="soft" rewrites the --mat-* tokens. Component rules such as
 * .panel, .btn, .input, .upload-page and .upload-form read only these variables, so changing the
 * attributes restyles them without touching the rules. Dark-and-color pairs name two attributes,
 * so their higher specificity beats the single-attribute rules whatever their order.
 */
package io.github.dalranor.sunnytv.core.network

/**
 * The string is raw, so backslashes stay literal, but a dollar sign before a name or a brace would
 * still be read as a Kotlin template. Radii are multiplied by --corner-scale: a panel's 22px
 * becomes 22 × .42 = 9.24px under tight and 22 × 1.9 = 41.8px under round. The html[data-corner]
 * rules win over the :root value of 1 by specificity. Under soft, --bg and --surface mix in
 * --accent, so the page tint follows the chosen color. In dark mode the single-color palettes
 * replace only --accent and keep the light --accent-2 and --accent-3.
 */
val FONT_UPLOAD_PAGE_CSS: String = """
/* ============================================================
   MediaIndex 0.8.6 · 发现页重绘预览
   独立静态样例：不接入现有工程，不读取后端数据
   外观模型：明暗 × 质感（16）× 配色（10 单色 / 16 多色）
   ============================================================ */

:root{
  --font:"PingFang SC","Microsoft YaHei","Noto Sans SC",-apple-system,BlinkMacSystemFont,"Segoe UI",system-ui,sans-serif;
  --bg:#eceff4;
  --surface:#ffffff;
  --surface-2:#f7f8fb;
  --soft-base:#f3f5f9;
  --text:#18212e;
  --text-2:#465468;
  --muted:#6c7a8d;
  --line:#e1e6ee;
  --line-strong:#ccd4e0;
  --accent:#376bd8;
  --accent-2:#18a0a6;
  --accent-3:#8a5cc7;
  --accent-ink:#ffffff;
  --success:#2f8465;
  --warning:#9a6a1d;
  --danger:#bf4a56;
  --r-panel:22px;
  --raised:10px 10px 24px rgba(26,42,68,.10),-8px -8px 20px rgba(255,255,255,.92);
  --raised-sm:5px 5px 12px rgba(26,42,68,.10),-4px -4px 10px rgba(255,255,255,.9);
  --recessed:inset 3px 3px 7px rgba(26,42,68,.10),inset -3px -3px 7px rgba(255,255,255,.92);
  --ease:cubic-bezier(.22,.61,.36,1);
  --grain:url("data:image/svg+xml,%3Csvg xmlns='http://www.w3.org/2000/svg' width='140' height='140'%3E%3Cfilter id='n'%3E%3CfeTurbulence type='fractalNoise' baseFrequency='.85' numOctaves='3' stitchTiles='stitch'/%3E%3C/filter%3E%3Crect width='140' height='140' filter='url(%23n)' opacity='.42'/%3E%3C/svg%3E");
}

html[data-theme="dark"]{
  --bg:#12171f;
  --surface:#1a212b;
  --surface-2:#202834;
  --soft-base:#1b222c;
  --text:#e9eef6;
  --text-2:#bcc7d6;
  --muted:#93a1b4;
  --line:#2b3542;
  --line-strong:#3a4757;
  --accent-ink:#0f1620;
  --success:#7fcbaa;
  --warning:#dfb87c;
  --danger:#ef9ba6;
  --raised:10px 10px 26px rgba(0,0,0,.45),-8px -8px 20px rgba(124,146,178,.07);
  --raised-sm:5px 5px 14px rgba(0,0,0,.42),-4px -4px 10px rgba(124,146,178,.06);
  --recessed:inset 3px 3px 7px rgba(0,0,0,.5),inset -3px -3px 7px rgba(124,146,178,.06);
}

/* ---------- 圆角：与明暗、质感、配色并列 ---------- */
html[data-corner="tight"]{--corner-scale:.42}
html[data-corner="default"]{--corner-scale:1}
html[data-corner="round"]{--corner-scale:1.9}

/* ---------- 配色：单色 ---------- */
html[data-color="blue"]{--accent:#376bd8;--accent-2:#18a0a6;--accent-3:#8a5cc7}
html[data-color="celadon"]{--accent:#2f7f76;--accent-2:#8fa06a;--accent-3:#3f6f9e}
html[data-color="green"]{--accent:#188466;--accent-2:#2f6fb5;--accent-3:#c08a2e}
html[data-color="violet"]{--accent:#8855cc;--accent-2:#2a89a0;--accent-3:#c05a86}
html[data-color="rose"]{--accent:#c34278;--accent-2:#d0872f;--accent-3:#4d6cae}
html[data-color="brick"]{--accent:#a8433a;--accent-2:#b98a3e;--accent-3:#4e6b7c}
html[data-color="amber"]{--accent:#b27a16;--accent-2:#2f7f76;--accent-3:#8f4d6e}
html[data-color="mustard"]{--accent:#8f7a12;--accent-2:#3f7a5e;--accent-3:#9c5a3c}
html[data-color="indigo"]{--accent:#3b4fa8;--accent-2:#2a8a9a;--accent-3:#8f4f86}
html[data-color="slate"]{--accent:#61758f;--accent-2:#8a7a5e;--accent-3:#5b7f86}

/* ---------- 配色：多色 ---------- */
html[data-color="catppuccin"]{--accent:#c14f7c;--accent-2:#179299;--accent-3:#d20f39}
html[data-color="nord"]{--accent:#427fa4;--accent-2:#5e678d;--accent-3:#42776c}
html[data-color="iris"]{--accent:#7958c8;--accent-2:#b34379;--accent-3:#22778a}
html[data-color="deepsea"]{--accent:#1d6f8b;--accent-2:#b4892f;--accent-3:#4c5d8a}
html[data-color="coast"]{--accent:#14869a;--accent-2:#b64d38;--accent-3:#866519}
html[data-color="lava"]{--accent:#b4465e;--accent-2:#7a4c93;--accent-3:#d97a3d}
html[data-color="macaron"]{--accent:#329383;--accent-2:#9461ac;--accent-3:#b35a70}
html[data-color="cedar"]{--accent:#2e8b74;--accent-2:#8fa06a;--accent-3:#c9a227}
html[data-color="peach"]{--accent:#c16648;--accent-2:#7e6541;--accent-3:#6b7d49}
html[data-color="lavender"]{--accent:#467fb2;--accent-2:#7758a6;--accent-3:#9b586e}
html[data-color="mist"]{--accent:#4f7fa8;--accent-2:#8fb9c9;--accent-3:#d9a98a}
html[data-color="forest"]{--accent:#3d895f;--accent-2:#8a6532;--accent-3:#625eaa}
html[data-color="honey"]{--accent:#a17a24;--accent-2:#397976;--accent-3:#ad6556}
html[data-color="oasis"]{--accent:#b07a2e;--accent-2:#4e8a6b;--accent-3:#8a5a3c}
html[data-color="ruby"]{--accent:#c04757;--accent-2:#567647;--accent-3:#9b742e}
html[data-color="nightviolet"]{--accent:#6c4ab6;--accent-2:#c05a8e;--accent-3:#2f8fa8}

html[data-theme="dark"][data-color="blue"]{--accent:#9dbbff}
html[data-theme="dark"][data-color="celadon"]{--accent:#8fd6c9}
html[data-theme="dark"][data-color="green"]{--accent:#7fd3b0}
html[data-theme="dark"][data-color="violet"]{--accent:#c0a4f5}
html[data-theme="dark"][data-color="rose"]{--accent:#f0a3bf}
html[data-theme="dark"][data-color="brick"]{--accent:#eda79e}
html[data-theme="dark"][data-color="amber"]{--accent:#e8c07c}
html[data-theme="dark"][data-color="mustard"]{--accent:#ddc66a}
html[data-theme="dark"][data-color="indigo"]{--accent:#a9b6f0}
html[data-theme="dark"][data-color="slate"]{--accent:#b2c1d4}
html[data-theme="dark"][data-color="catppuccin"]{--accent:#f0acc7;--accent-2:#94e2d5;--accent-3:#f5c2e7}
html[data-theme="dark"][data-color="nord"]{--accent:#88c0d0;--accent-2:#b48ead;--accent-3:#a3be8c}
html[data-theme="dark"][data-color="iris"]{--accent:#b7a5ff;--accent-2:#f3a6ce;--accent-3:#79d1de}
html[data-theme="dark"][data-color="deepsea"]{--accent:#7fd2e8;--accent-2:#ecd08a;--accent-3:#a9b6e0}
html[data-theme="dark"][data-color="coast"]{--accent:#79d5e5;--accent-2:#ffaf98;--accent-3:#edcf86}
html[data-theme="dark"][data-color="lava"]{--accent:#f2a5b2;--accent-2:#c3a6ea;--accent-3:#f6c39a}
html[data-theme="dark"][data-color="macaron"]{--accent:#a7dfd0;--accent-2:#dab6ef;--accent-3:#f4bacb}
html[data-theme="dark"][data-color="cedar"]{--accent:#9fe0c9;--accent-2:#cfd9a8;--accent-3:#ecd08a}
html[data-theme="dark"][data-color="peach"]{--accent:#f5b79d;--accent-2:#e2cb9d;--accent-3:#c8d7a7}
html[data-theme="dark"][data-color="lavender"]{--accent:#a5c7e8;--accent-2:#c9b4ef;--accent-3:#e8b4c7}
html[data-theme="dark"][data-color="mist"]{--accent:#a9cbe8;--accent-2:#cfe6ec;--accent-3:#f0cfb4}
html[data-theme="dark"][data-color="forest"]{--accent:#9bd0af;--accent-2:#dfc392;--accent-3:#bdb8ef}
html[data-theme="dark"][data-color="honey"]{--accent:#e4c278;--accent-2:#9dcfcb;--accent-3:#e5b0a3}
html[data-theme="dark"][data-color="oasis"]{--accent:#eccd94;--accent-2:#a8d4b6;--accent-3:#d5ad8c}
html[data-theme="dark"][data-color="ruby"]{--accent:#ee9aa5;--accent-2:#b5cda4;--accent-3:#dfc48a}
html[data-theme="dark"][data-color="nightviolet"]{--accent:#bfa6f5;--accent-2:#f0a8c2;--accent-3:#8fd8e6}
html[data-theme="dark"][data-color]{--accent-ink:#0f1620}

/* ============================================================
   质感 token：16 种质感共用一套变量，组件只消费变量
   ============================================================ */
:root{
  --mat-page:var(--bg);
  --mat-sidebar:color-mix(in srgb,var(--surface) 55%,var(--bg));
  --mat-sidebar-shadow:none;
  --mat-chrome:var(--surface);
  --mat-fill:var(--surface);
  --mat-edge:var(--line);
  --mat-shadow:0 1px 2px rgba(16,26,42,.05);
  --mat-radius:22px;
  --corner-scale:1;
  --mat-blur:none;
  --mat-control:var(--surface);
  --mat-control-edge:var(--line);
  --mat-control-shadow:none;
  --mat-input-shadow:none;
  --mat-active-bg:color-mix(in srgb,var(--accent) 11%,transparent);
  --mat-active-shadow:none;
}

/* 01 柔软浮雕 —— 连续基底上轻轻凸起，控件按下去会凹 */
html[data-material="soft"]{
  --bg:color-mix(in srgb,var(--accent) 3%,#eef0f4);
  --surface:color-mix(in srgb,var(--accent) 2%,#eef0f5);
  --soft-base:color-mix(in srgb,var(--bg) 72%,var(--surface));
  --mat-sidebar:var(--soft-base);
  --mat-sidebar-shadow:inset -1px 0 var(--line);
  --mat-chrome:color-mix(in srgb,var(--soft-base) 94%,transparent);
  --mat-fill:linear-gradient(158deg,color-mix(in srgb,var(--accent) 7%,var(--soft-base)),var(--soft-base) 54%);
  --mat-edge:color-mix(in srgb,var(--accent) 9%,transparent);
  --mat-shadow:var(--raised),inset 0 1px 0 rgba(255,255,255,.65);
  --mat-control:var(--soft-base);
  --mat-control-edge:color-mix(in srgb,var(--accent) 18%,transparent);
  --mat-control-shadow:var(--raised-sm);
  --mat-input-shadow:var(--recessed);
  --mat-active-bg:var(--soft-base);
  --mat-active-shadow:var(--raised-sm);
  --mat-page:
    radial-gradient(1100px 620px at 12% -12%,color-mix(in srgb,var(--accent) 11%,transparent),transparent 62%),
    radial-gradient(900px 560px at 102% 4%,color-mix(in srgb,var(--accent-2) 9%,transparent),transparent 58%),
    var(--bg);
}
html[data-theme="dark"][data-material="soft"]{
  --bg:color-mix(in srgb,var(--accent) 3%,#24232c);
  --surface:color-mix(in srgb,var(--accent) 3%,#302e3a);
  --mat-shadow:var(--raised),inset 0 1px 0 rgba(255,255,255,.05);
}
*{box-sizing:border-box}
html,body{height:100%}
body{
  margin:0;font-family:var(--font);font-size:14.5px;line-height:1.6;color:var(--text);
  background:var(--mat-page);background-attachment:fixed;
  -webkit-font-smoothing:antialiased;
  transition:background-color .3s var(--ease),color .3s var(--ease);
}
::selection{background:color-mix(in srgb,var(--accent) 26%,transparent)}
:focus-visible{outline:2px solid var(--accent);outline-offset:2px;border-radius:8px}
button{font-family:inherit;color:inherit}
.panel{
  background:var(--mat-fill);border:1px solid var(--mat-edge);
  border-radius:calc(var(--mat-radius,22px) * var(--corner-scale,1));
  box-shadow:var(--mat-shadow);backdrop-filter:var(--mat-blur);-webkit-backdrop-filter:var(--mat-blur);
  transition:background .3s var(--ease),border-color .3s,box-shadow .3s,border-radius .2s var(--ease);
}
.btn{display:inline-flex;align-items:center;justify-content:center;gap:8px;height:40px;padding:0 18px;border-radius:calc(12px * var(--corner-scale,1));font-size:13.5px;font-weight:640;cursor:pointer;border:1px solid transparent;transition:transform .14s var(--ease),background .18s,box-shadow .18s,color .18s}
.btn:active{transform:scale(.97)}
.btn .ic{width:16px;height:16px}
.btn.primary{background:linear-gradient(180deg,color-mix(in srgb,var(--accent) 88%,#fff),var(--accent));color:var(--accent-ink);box-shadow:0 10px 22px color-mix(in srgb,var(--accent) 32%,transparent),inset 0 1px 0 rgba(255,255,255,.24)}
.btn.primary:hover{box-shadow:0 12px 26px color-mix(in srgb,var(--accent) 40%,transparent),inset 0 1px 0 rgba(255,255,255,.3)}
.panel-pad{padding:18px}
.panel-head{display:flex;align-items:flex-start;justify-content:space-between;gap:12px;margin-bottom:14px}
.panel > .panel-head{padding:17px 18px 0;margin-bottom:14px}
.panel.panel-pad > .panel-head{padding:0;margin-bottom:14px}
.panel-head h2{margin:0;font-size:16px;font-weight:700;letter-spacing:-.015em}
.panel-head small{display:block;font-size:11.5px;color:var(--muted);margin-top:2px}
.field{display:flex;flex-direction:column;gap:5px;min-width:0}
.field label{font-size:12px;font-weight:620;color:var(--text-2)}
.field small{display:block;font-size:11px;line-height:1.5;color:var(--muted)}
.field-inline{display:flex;align-items:center;gap:8px;min-width:0}
.field-inline .input{flex:1;min-width:0}
.field small{font-size:11px;color:var(--muted);line-height:1.5}
.input{height:36px;padding:0 11px;border-radius:calc(10px * var(--corner-scale,1));border:1px solid var(--mat-control-edge);background:var(--mat-control);box-shadow:var(--mat-input-shadow);color:var(--text);font:inherit;font-size:13px;outline:none;min-width:0}
.input:focus{border-color:color-mix(in srgb,var(--accent) 55%,var(--mat-control-edge))}
.upload-page{max-width:620px;margin:8vh auto;padding:24px}.upload-page h1{margin:0;font-size:26px}.upload-page p{color:var(--text-2)}.upload-form{display:flex;flex-direction:column;gap:18px}.upload-form .input{height:auto;min-height:44px;padding:10px 11px;width:100%}.upload-form .btn{align-self:flex-start}.upload-form .btn:disabled{opacity:.55;cursor:wait}"""
