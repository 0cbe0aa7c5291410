/*
 * Holds the OVLink protocol constants: frame header sizes and flags, resolution modes with
 * per-mode frame rate, bitrate and label tables, four-byte host commands with their checksum, and
 * OSD display command IDs with the grid size.
 */
package com.pelbetor.ovlink

/**
 * OVLink プロトコル定数。
 */
object OvlinkProto {
    const val MAGIC = 0x4F56_4C4B                    // "OVLK"
    const val HEADER_SIZE = 12
    const val HEADER_TAIL_SIZE = 8
    const val FLAG_KEYFRAME = 0x0001
    const val FLAG_OSD = 0x0004                      // bit2 = OSD overlay 有効
    const val MAX_FRAME_SIZE = 131_072               // payload 上限 (128KiB)

    /** 解像度モード。 */
    const val MODE_HD_MAX = 0   // HD 最大 4.5 Mbps
    const val MODE_HD_MID = 1   // HD 中   3.5 Mbps
    const val MODE_HD_WIDE = 2  // HD ワイド 3.0 Mbps (全画角・縦が狭い)
    const val MODE_VGA_LL = 3   // 最小遅延 640x368@90 3.5 Mbps
    const val MODE_LL_HQ = 4    // 低遅延 高画質 1024x640@80 4.5 Mbps
    const val MODE_FLAG_INDOOR = 0x40
    const val MODE_COUNT = 5

    /** UI に並べて切り替え可能なモード。 */
    val MODES_SELECTABLE = intArrayOf(MODE_HD_MAX, MODE_HD_MID, MODE_VGA_LL, MODE_LL_HQ)

    /**
     * MODE_HD_WIDE (2) is not in MODES_SELECTABLE, so toSelectable(2) returns MODE_HD_MAX, and so
     * does any unknown value.
     */
    fun toSelectable(mode: Int): Int = if (mode in MODES_SELECTABLE) mode else MODE_HD_MAX

    /**
     * MODE_FPS, MODE_MBPS and MODE_LABELS are indexed by mode number, so their order must follow
     * MODE_HD_MAX through MODE_LL_HQ, and their length must match MODE_COUNT.
     */
    val MODE_FPS = intArrayOf(60, 60, 60, 90, 80)
    private val MODE_MBPS = floatArrayOf(4.5f, 3.5f, 3.0f, 3.5f, 4.5f)
    val MODE_LABELS = arrayOf(
        "HD 最大  1296x720 60fps / 4.5Mbps  (49ms・標準)",
        "HD 中    1296x720 60fps / 3.5Mbps  (47ms)",
        "HD ワイド  1296x480 60fps / 3.0Mbps  (★40ms★・全画角・縦が狭い)",
        "最小遅延  640x368 90fps / 3.5Mbps  (★30ms★・HD と同じ画角・階段あり)",
        "低遅延 高画質  1024x640 80fps / 4.5Mbps  (★約41ms★・階段なし・HD の 79%×89%)",
    )
    /**
     * A mode outside the table falls back to 60 fps and 4.5 Mbps; a mode ORed with
     * MODE_FLAG_INDOOR, such as 3 or 0x40 = 67, is outside the table and gets these defaults.
     */
    fun fpsOf(mode: Int) = if (mode in MODE_FPS.indices) MODE_FPS[mode] else 60
    fun bitrateMbpsOf(mode: Int) = if (mode in MODE_MBPS.indices) MODE_MBPS[mode] else 4.5f

    const val HOSTCMD_LEN = 4
    const val HOSTCMD_SYNC0 = 0x4F.toByte()  // 'O'
    const val HOSTCMD_SYNC1 = 0x4D.toByte()  // 'M'
    const val HOSTCMD_HEARTBEAT: Byte = 0x00
    const val HOSTCMD_REPAIR = 0x80           // { 'O','M',0x80,chk }
    /**
     * The checksum is mode XOR 2 XOR 0xA5, cut to one byte: mode 1 gives 0x03 xor 0xA5 = 0xA6, and
     * HOSTCMD_REPAIR 0x80 gives 0x82 xor 0xA5 = 0x27.
     */
    fun hostCmdChk(mode: Int): Byte = (mode xor 2 xor 0xA5).toByte()
    /**
     * Builds a HOSTCMD_LEN-byte frame of 'O', 'M', the mode's low byte and the checksum.
     */
    fun modeCommand(mode: Int) = byteArrayOf(HOSTCMD_SYNC0, HOSTCMD_SYNC1, mode.toByte(), hostCmdChk(mode))
    fun repairCommand() = byteArrayOf(
        HOSTCMD_SYNC0, HOSTCMD_SYNC1, HOSTCMD_REPAIR.toByte(),
        hostCmdChk(HOSTCMD_REPAIR),
    )

    // ─── OSD 表示コマンド ID ────────────────
    const val MSP_DP_HEARTBEAT = 0
    const val MSP_DP_RELEASE = 1
    const val MSP_DP_CLEAR = 2
    const val MSP_DP_WRITE_STRING = 3
    const val MSP_DP_DRAW_SCREEN = 4
    const val MSP_DP_OPTIONS = 5
    const val MSP_DP_SYS = 6
    const val OSD_ROWS = 18   // OSD 行数
    const val OSD_COLS = 50   // OSD 列数の上限

    const val MODE_DEFAULT = MODE_HD_MAX
}
