/*
 * Runs execute and fetch against the live server, waiting up to 10 seconds for each future; the
 * table is dropped and created first, so a rerun starts empty.
 */
package org.fc.brewchain.peer.mysql.commons

import scala.concurrent.{ Await, Future }
import scala.concurrent.duration._
import scala.util.Try

import org.junit.Assert._
import org.junit.Test

/** Needs the MySQL-protocol server of the db.* settings (.ci/run starts MariaDB). */
class AsyncDBTest extends AsyncDB {
  def await[T](f: Future[T]) = Await.result(f, 10.seconds)

  @Test def executesWithValuesAndFetchesRows() {
    await(execute("DROP TABLE IF EXISTS asyncdb_test"))
    await(execute("CREATE TABLE asyncdb_test (id INT, name VARCHAR(20))"))
    // The value a'b holds a quote and must read back unchanged, so values bound to ? come back as
    // given.
    assertEquals(2, await(execute("INSERT INTO asyncdb_test VALUES (?, ?), (?, ?)", 1, "a'b", 2, "c")).rowsAffected)
    val rows = await(fetch("SELECT id, name FROM asyncdb_test WHERE id >= ? ORDER BY id", 1)).get
    assertEquals(List((1, "a'b"), (2, "c")), rows.map(r => (r("id"), r("name"))).toList)
    assertEquals(2L, await(fetch("SELECT COUNT(*) AS n FROM asyncdb_test")).get.head("n"))
    assertTrue(Try(await(fetch("SELECT * FROM asyncdb_missing"))).isFailure)
  }
}
