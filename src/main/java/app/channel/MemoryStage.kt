package app.channel

/** What memoryStage may record in the process state summary. */
object MemoryStage {
	val STAGES = setOf("startup", "home", "catalog", "player", "background")

	/** The app's version name, read once by the first recorded stage. */
	@Volatile
	var cachedVersion: String? = null
}
