package com.pelbetor.ovlink

import android.media.MediaFormat

/** null 許容の安全な getInteger（format にキーが無ければ null）。 */
private fun MediaFormat.getIntegerOrNull(key: String): Int? =
    if (containsKey(key)) getInteger(key) else null
