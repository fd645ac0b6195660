package io.github.dalranor.sunnytv.core.storage

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PinyinIndexTest {
    @Test
    fun findsChineseTitleByFullPinyinAndByInitials() {
        assertTrue(PinyinIndex.matches("新闻频道", "xinwen"))
        assertTrue(PinyinIndex.matches("新闻频道", "XinWen PinDao"))
        assertTrue(PinyinIndex.matches("新闻频道", "xwpd"))
        assertTrue(PinyinIndex.matches("新闻频道", "pd"))
        // Mixed, and the last syllable cut short while typing.
        assertTrue(PinyinIndex.matches("新闻频道", "xinwpd"))
        assertTrue(PinyinIndex.matches("新闻频道", "xinwenpin"))
        // Any reading of a polyphonic character, and ü typed as v or u.
        assertTrue(PinyinIndex.matches("重庆卫视", "chongqing"))
        assertTrue(PinyinIndex.matches("绿皮书", "lvpishu"))
        assertTrue(PinyinIndex.matches("绿皮书", "lups"))
        // Plain text, Latin letters and digits.
        assertTrue(PinyinIndex.matches("新闻频道", "频道"))
        assertTrue(PinyinIndex.matches("CCTV-1 综合", "cctv1zh"))
    }

    @Test
    fun rejectsWhatTheTitleDoesNotSpell() {
        assertFalse(PinyinIndex.matches("新闻频道", "tiyu"))
        assertFalse(PinyinIndex.matches("新闻频道", "体育"))
        // A syllable cut short before the end does not count, nor a reading that does not start
        // at a character.
        assertFalse(PinyinIndex.matches("新闻频道", "xiwpd"))
        assertFalse(PinyinIndex.matches("新闻频道", "inwen"))
        assertFalse(PinyinIndex.matches("新闻频道", "xinwenpindaox"))
    }
}
