package kr.syvavo.hearyu.ui

/** 화면에 보여 줄 문구 묶음: 제목, 설명, 힌트, 버튼 라벨. */
data class Copy(val title: String, val detail: String, val hint: String, val pttLabel: String)
