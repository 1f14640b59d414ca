package org.cyvetra.scalligraph.query

import org.cyvetra.scalligraph.controllers.PropertyPath

import java.time.ZoneId
import java.util.{Date, Locale}
import scala.reflect.runtime.universe.Type
import scala.util.{Failure, Success, Try}

/**
  * A computation on the vertices that a query selects; its result is reported under name.
  */
trait Aggregation {
  def name: String
}

/**
  * One bucket per value of the property fieldName (the `size` most frequent ones unless orders
  * says otherwise: "-_count", "_key", "+other"), each with the results of subAggs. When subAggs
  * hold a count, a "_total" bucket follows, preceded by an "_other" bucket for the vertices
  * outside the buckets when withOther.
  */
case class FieldAggregation(
    name: String,
    fieldName: String,
    orders: Seq[String] = Nil,
    size: Option[Int] = None,
    subAggs: Seq[Aggregation] = Nil,
    withOther: Boolean = false,
    filter: Option[InputFilter] = None
) extends Aggregation

/**
  * One bucket per interval of the date property fieldName, from min (included) to max (excluded)
  * when they are given, each with the results of subAggs.
  */
case class TimeAggregation(
    name: String,
    fieldName: String,
    interval: Interval,
    min: Option[Date] = None,
    max: Option[Date] = None,
    subAggs: Seq[Aggregation] = Nil,
    filter: Option[InputFilter] = None
) extends Aggregation

case class AggMin(name: String, fieldName: String, filter: Option[InputFilter] = None) extends Aggregation
case class AggMax(name: String, fieldName: String, filter: Option[InputFilter] = None) extends Aggregation
case class AggAvg(name: String, fieldName: String, filter: Option[InputFilter] = None) extends Aggregation
case class AggSum(name: String, fieldName: String, filter: Option[InputFilter] = None) extends Aggregation
case class AggCount(name: String, filter: Option[InputFilter] = None) extends Aggregation

/**
  * The length of the buckets of a time aggregation: n years, months, weeks (starting on the first
  * day of the locale's week), days, hours, minutes or seconds.
  */
trait Interval

object Interval {
  case class Year(n: Int, zoneId: ZoneId)                 extends Interval
  case class Month(n: Int, zoneId: ZoneId)                extends Interval
  case class Week(n: Int, zoneId: ZoneId, locale: Locale) extends Interval
  case class Day(n: Int, zoneId: ZoneId)                  extends Interval
  case class Hour(n: Int)                                 extends Interval
  case class Minute(n: Int)                               extends Interval
  case class Second(n: Int)                               extends Interval
}

/**
  * An aggregation computed by the index engine: buildQuery gives its request (of type Q), and
  * parseResponse reads its result (of type R) from the engine's answer under aggName.
  */
trait DirectAggregation[Q, R] {
  val aggName: String
  def buildQuery(context: QueryContext[Q]): Try[Q]
  def parseResponse(data: R): R
  def parseData(data: R): R
}

/**
  * An aggregation on the public property at propertyPath of the vertices of ownerType.
  */
trait DirectAggregationOnProperty {
  val propertyPath: PropertyPath
  val publicProperties: PublicProperties
  val ownerType: Type

  lazy val property: Try[PublicProperty] =
    publicProperties
      .get(propertyPath, ownerType)
      .fold[Try[PublicProperty]](Failure(new IllegalArgumentException(s"The property $propertyPath doesn't exist")))(Success(_))

  /**
    * Success when the index can aggregate the property.
    */
  def isSupported(property: PublicProperty): Try[Unit]
}
