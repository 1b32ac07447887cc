/* Stand-in for libffmpeg: NativeLive loads it before libDortarixLive, and nothing more is asked of it. */
