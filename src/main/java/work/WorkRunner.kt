package work

import taskexec.TaskExecutor

// Runs work on its task executor (DispatchRunnable kind 23).
class WorkRunner(val taskExecutor: TaskExecutor, val work: Runnable)
