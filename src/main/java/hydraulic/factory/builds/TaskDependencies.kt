package hydraulic.factory.builds

import hydraulic.factory.tasks.cached.CachedBuildTask

/** The tasks whose results a task uses; their cache keys become part of its own. */
class TaskDependencies(val tasks: List<CachedBuildTask<*>> = emptyList()) {
    operator fun plus(other: TaskDependencies?) = TaskDependencies((tasks + (other?.tasks ?: emptyList())).distinct())
}
