/*
 * Cuts OVLink frames out of a byte stream with a three-state machine (SYNC, HEADER, PAYLOAD) whose
 * position lives in fields, so feed() may get chunks split or merged anywhere. SYNC shifts bytes
 * through a 32-bit register until it equals MAGIC, HEADER collects and checks the 8-byte tail, and
 * PAYLOAD copies the body into frameBuf. A finished frame goes to onOsd or onFrame and the parser
 * returns to SYNC; a bad header is counted and dropped the same way. Both callbacks get the shared
 * frameBuf, which the next frame overwrites, so they must use or copy it before returning.
 */
package com.pelbetor.ovlink

/**
 * OVLink ストリームのパーサー。到着チャンク境界に依存しない。
 *
 * データは分割・結合されて届くので、
 * ここでバイト単位のステートマシンとしてフレームを切り出す。
 * 同期を失ったら次のマジックまで捨て、復帰できるようにしている。
 *
 * 同期を捜す間（[State.SYNC]）に通った印字可能な ASCII の行（8 文字以上）を
 * [onText] に渡す。
 */
class FrameParser(
    // onText/onOsd は省略可
    private val onFrame: (buf: ByteArray, len: Int, keyframe: Boolean) -> Unit,
    private val onText: (String) -> Unit = {},
    private val onOsd: ((buf: ByteArray, len: Int) -> Unit)? = null,
) {
    private enum class State { SYNC, HEADER, PAYLOAD }

    var framesOk: Long = 0
        private set
    var framesDropped: Long = 0
        private set
    var osdFrames: Long = 0
        private set
    var syncSkipped: Long = 0
        private set
    var bytesIn: Long = 0
        private set

    private var state = State.SYNC

    // シフトレジスタでマジックを検出
    private var sync = 0

    // 同期捜索中に溜める直前のテキスト行
    private val textBuf = StringBuilder(256)

    // マジックに続くヘッダ 8 バイト（長さ 4・フラグ 1・予約 3）
    private val headerTail = ByteArray(OvlinkProto.HEADER_TAIL_SIZE)
    private var headerPos = 0

    // テキスト行が長くても 1024 文字より後は溜めない。
    private companion object {
        private const val TEXT_MAX = 1024
    }

    private var frameLen = 0
    private var framePos = 0
    private var keyframe = false
    private var isOsd = false
    private val frameBuf = ByteArray(OvlinkProto.MAX_FRAME_SIZE)

    fun resetStats() {
        framesOk = 0
        framesDropped = 0
        syncSkipped = 0
        osdFrames = 0
        bytesIn = 0
    }

    // Only position state is reset; counters and textBuf are kept, and a frame cut off mid-payload
    // is discarded without being counted.
    fun resync() {
        state = State.SYNC
        sync = 0
        headerPos = 0
        framePos = 0
    }

    // 受信したバイト列を流し込む
    fun feed(
        buf: ByteArray,
        len: Int,
    ) {
        // Counts every byte fed, including magic, header and payload.
        bytesIn += len
        var i = 0
        while (i < len) {
            when (state) {
                State.SYNC -> {
                    val b = buf[i].toInt() and 0xFF

                    // KEY POINT:
                    //   ・改行(\n)は「テキスト行の確定」を意味する。ここで1行分溜まったバッファ
                    //     textBuf を onText(line) に渡し、空にして次の行に備える。
                    //   ・CR は捨てる。
                    //   ・非可視ASCIIは「バイナリ混入＝テキスト行ではない」の合図なので即破棄。
                    if (b == '\n'.code) {
                        if (textBuf.length >= 8) onText(textBuf.toString()) // 8 文字以上で行確定
                        textBuf.setLength(0) // テキスト行を区切って次に備える
                    } else if (b == '\r'.code) {
                        // CR は捨てる
                    } else if (b in 0x20..0x7E) {
                        if (textBuf.length < TEXT_MAX) textBuf.append(b.toChar())
                    } else {
                        textBuf.setLength(0)
                    }
                    // Each byte enters the top 8 bits, so sync holds the last four bytes with the
                    // newest highest, and MAGIC matches them read as a little-endian value in
                    // arrival order.
                    sync = ((sync ushr 8) or (b shl 24))
                    // Every byte seen in SYNC is counted; the four magic bytes are taken off again
                    // once the magic is found.
                    syncSkipped++
                    if (sync == OvlinkProto.MAGIC) {
                        // マジックは textBuf に混入させない
                        syncSkipped -= 4
                        // Up to four trailing characters are cut so printable magic bytes do not
                        // leak into the next text line.
                        textBuf.setLength(maxOf(0, textBuf.length - 4))
                        headerPos = 0
                        state = State.HEADER
                    }
                    i++
                }

                State.HEADER -> {
                    // Header bytes may arrive over several feed calls; headerPos carries across
                    // them.
                    headerTail[headerPos++] = buf[i++]
                    if (headerPos >= headerTail.size) {
                        val h = headerTail
                        // Little-endian length: bytes 10 27 00 00 give 0x2710 = 10000. A set top
                        // bit makes it negative, which the check below rejects.
                        val length =
                            (h[0].toInt() and 0xFF) or
                                ((h[1].toInt() and 0xFF) shl 8) or
                                ((h[2].toInt() and 0xFF) shl 16) or
                                ((h[3].toInt() and 0xFF) shl 24)
                        val flags = h[4].toInt() and 0xFF
                        val reserved =
                            h[5].toInt() == 0 && h[6].toInt() == 0 && h[7].toInt() == 0

                        // 長さ・予約バイト・未定義フラグを検査し、不正ならフレームを捨てて同期し直す
                        if (length <= 0 ||
                            length > OvlinkProto.MAX_FRAME_SIZE ||
                            !reserved ||
                            (flags and 0xF8) != 0
                        ) {
                            framesDropped++
                            resync()
                        } else {
                            frameLen = length
                            framePos = 0
                            keyframe = (flags and OvlinkProto.FLAG_KEYFRAME) != 0
                            isOsd = (flags and OvlinkProto.FLAG_OSD) != 0
                            state = State.PAYLOAD
                        }
                    }
                }

                State.PAYLOAD -> {
                    val need = frameLen - framePos
                    val avail = len - i
                    // Takes the smaller of what the frame still needs and what this chunk holds:
                    // for a 10000-byte frame with 4000 bytes left in the chunk, framePos becomes
                    // 4000 and the next feed continues from there.
                    val take = if (need < avail) need else avail
                    System.arraycopy(buf, i, frameBuf, framePos, take)
                    framePos += take
                    i += take
                    if (framePos >= frameLen) {
                        if (isOsd) {
                            // OSD フレームは映像デコーダに入れず onOsd へ
                            osdFrames++
                            onOsd?.invoke(frameBuf, frameLen)
                        } else {
                            framesOk++
                            onFrame(frameBuf, frameLen, keyframe)
                        }
                        // resync clears sync, so the next frame needs four fresh magic bytes after
                        // this one.
                        resync() // 次のフレームのマジックを捜しに戻る
                    }
                }
            }
        }
    }
}
