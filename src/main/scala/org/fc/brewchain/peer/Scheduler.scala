package org.fc.brewchain.peer

import java.util.concurrent.ScheduledThreadPoolExecutor

/** The program's scheduled executor: the peer checks and the block loop. */
object Scheduler extends ScheduledThreadPoolExecutor(2)
