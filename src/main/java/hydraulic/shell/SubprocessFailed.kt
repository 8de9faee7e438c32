package hydraulic.shell

/** A command run by [Shell] exited with a non-zero code. */
class SubprocessFailed(val command: String, val exitCode: Int, val output: String) :
    Exception("Command failed with exit code $exitCode: $command" + if (output.isBlank()) "" else "\n${output.trim()}")
