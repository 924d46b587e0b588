package kr.syvavo.hearyu.radio
