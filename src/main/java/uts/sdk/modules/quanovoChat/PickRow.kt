package uts.sdk.modules.quanovoChat

// 选择列表的一行
class PickRow(
  val id: String,
  val title: String,
  val avatar: String,
  // 多个头像 URL，默认空
  val avatars: List<String> = emptyList(),
  val sub: String = ""   // 副标题，默认空
)
