/*
 * Lets a class run SQL asynchronously on the shared DBPool pool: execute uses a prepared statement
 * when bind values are given, and fetch returns the optional rows.
 */
package org.fc.brewchain.peer.mysql.commons

import com.github.mauricio.async.db.QueryResult
import com.github.mauricio.async.db.RowData
import scala.concurrent.Future
import scala.concurrent.ExecutionContext.Implicits.global

trait AsyncDB {
  val pool = DBPool.pool
  def execute(query: String, values: Any*): Future[QueryResult] = {
    if (values.size > 0)
      pool.sendPreparedStatement(query, values)
    else
      pool.sendQuery(query);
  }
  def fetch(query: String, values: Any*): Future[Option[Seq[RowData]]] = {
    execute(query, values: _*).map(_.rows)
  }
}
