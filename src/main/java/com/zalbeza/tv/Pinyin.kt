/*
 * Wraps a native pinyin engine whose state lives in the library, while spelling and total mirror
 * it on the Kotlin side. type opens the dictionary on first use, appends a letter and searches
 * again. candidates pages through the results, and pick commits choices until every syllable is
 * fixed, then returns the sentence and resets. backspace undoes the last choice or the last
 * letter, and display builds the composing text from the syllable boundaries.
 */
package com.zalbeza.tv

import android.content.Context
import java.io.File

/**
 * 拼音输入法：原生词库的一层薄封装——打开词库、喂拼写、翻页取候选、选字。
 */
object Pinyin {

    /**
     * The native library is loaded the first time the object is used.
     */
    init { System.loadLibrary("bbpinyin") }

    private external fun open(fd: Int, offset: Long, length: Long, usrDict: String): Boolean
    private external fun search(pinyin: String): Int
    private external fun candidate(index: Int): String?
    private external fun choose(index: Int): Int
    private external fun cancelLastChoice(): Int
    private external fun splStart(): IntArray
    private external fun fixedLen(): Int
    private external fun resetSearch()

    private var opened = false

    /** 当前拼写下的候选总数。 */
    var total = 0
        private set

    /** 拼写串，每按一键追加一字符；退格时从末尾删；选完整句后清空。 */
    var spelling = ""
        private set

    /** 追加一个字母并重新检索；第一次调用时先打开词库。 */
    fun type(ctx: Context, ch: Char) {
        if (!opened) {
            // 用户词库放在 filesDir。
            val dat = ctx.assets.openFd("dict_pinyin.dat")
            // use closes the asset descriptor once open returns. The engine receives the fd
            // together with the asset's offset and length.
            val ok = dat.use { open(it.parcelFileDescriptor.fd, it.startOffset, it.length, File(ctx.filesDir, "usr_dict.dat").path) }
            // check throws IllegalStateException on failure, and opened stays false so the next
            // call tries again.
            check(ok) { "词库打开失败" }
            opened = true
        }
        spelling += ch
        total = search(spelling)
    }

    /**
     * 退格：有已选段就撤销最后一次选择；
     * 没选过就砍拼写串末尾一键，空串时候选数为 0。
     */
    fun backspace() {
        if (fixedLen() > 0) {
            total = cancelLastChoice()
        } else {
            spelling = spelling.dropLast(1)
            // An empty spelling skips the search and sets total to 0.
            total = if (spelling.isEmpty()) 0 else search(spelling)
        }
    }

    /** 取 [from, from+count) 段候选，供分页显示。 */
    fun candidates(from: Int, count: Int) =
        (from until minOf(total, from + count)).mapNotNull(::candidate)

    /**
     * 选第 index 号候选。
     * 还有没选完的音节就返回 null；全部选完才返回整句（加上未切分的拼写尾巴）并重置。
     */
    fun pick(index: Int): String? {
        total = choose(index)
        val starts = splStart()
        val fixed = fixedLen()
        // The syllable count is starts.size - 1. For example, with starts [0,2,5,7], a fixed count
        // of 2 returns null and a fixed count of 3 goes on.
        if (fixed < starts.size - 1) return null
        val hanzi = candidate(0)!!
        // The tail is the spelling after the last boundary. For example, "nihaox" with a last
        // start of 5 leaves "x".
        val leftover = spelling.substring(starts.last())
        return (hanzi + leftover).also { reset() }
    }

    /** 拼音显示：已选定的汉字 + 未选的音节用 ' 分隔 + 末尾未切分的拼写。 */
    fun display(): String {
        val starts = splStart()
        val fixed = fixedLen()
        val fixedTxt = if (fixed > 0) {
            candidate(0)!!.take(fixed)
        } else ""
        // Example: spelling "nihaoma", starts [0,2,5,7] and fixed 1 give one character, then
        // "hao'ma", then an empty tail.
        val syllables = (fixed until starts.size - 1).joinToString("'") {
            spelling.substring(starts[it], starts[it + 1])
        }
        return fixedTxt + syllables + spelling.substring(starts.last())
    }

    /** 清空拼写串与候选数，连同引擎里的已选段。 */
    fun reset() { spelling = ""; total = 0; resetSearch() }
}
