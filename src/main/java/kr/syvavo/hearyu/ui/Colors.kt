package kr.syvavo.hearyu.ui

// The screens read the colours under these lower-case names (a file of their own: their getters would clash
// with Theme.kt's on the JVM).
val cyan = Cyan
val ink = Ink
val mute = Mute
val coral = Coral
val mint = Mint
val surface = Surface
val amber = Amber
val onMint = OnMint
