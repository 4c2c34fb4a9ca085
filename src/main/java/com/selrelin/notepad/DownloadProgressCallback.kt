package com.selrelin.notepad

// No-op download progress callback
internal val DownloadProgressCallback: (Int) -> Unit = { _ -> }
