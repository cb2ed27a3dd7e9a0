package unnamed

/**
 * The follow-up of a policy sync. ExitPolicyTask has already written everything by the time it
 * runs, so there is nothing left to do.
 */
class PrefsCleaner(val mode: Int) : (Any?) -> Unit {
	override fun invoke(value: Any?) {}
}
