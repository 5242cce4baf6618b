/*
 * Marks executors that take tasks; adds nothing beyond Executor itself.
 */
package taskexec

import java.util.concurrent.Executor

interface TaskExecutor : Executor
