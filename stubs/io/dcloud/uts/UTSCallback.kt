// Stand-in for the uni-app host's io.dcloud.uts.UTSCallback: the JS function handed to a module.
// The host gets each value passed through invoke.
package io.dcloud.uts

abstract class UTSCallback {
    /** The module may cache its Kotlin wrapper of this callback here. */
    var fnJS: Any? = null

    abstract operator fun invoke(vararg args: Any?)
}
