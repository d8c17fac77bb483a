/*
 * Holds a participant's user id with a mutable nickname, avatar and state.
 */
package uts.sdk.modules.quanovoCall

class MemberInfo(
  val externalUserId: String,
  var nickname: String,
  var avatar: String,
  var state: String
)
