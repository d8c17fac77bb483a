package uts.sdk.modules.quanovoChat

import android.text.style.BackgroundColorSpan

/// 选区高亮的背景色 span。
class SelectionMark(color: Int) : BackgroundColorSpan(color)
