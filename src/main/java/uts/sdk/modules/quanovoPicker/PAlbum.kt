package uts.sdk.modules.quanovoPicker

/** 相簿：id 为 "__all"、"__video" 或 "b:<bucketId>"。 */
class PAlbum(val id: String, val name: String, val items: ArrayList<PMedia>)
