package org.cyvetra

import scala.util.{Failure, Success, Try}

package object scalligraph {

  implicit class RichSeq[A](val seq: scala.collection.Seq[A]) extends AnyVal {

    /**
      * Applies f to each element in order and gathers the results; the first failure stops there
      * and is the result.
      */
    def toTry[B](f: A => Try[B]): Try[Seq[B]] =
      seq.foldLeft[Try[Vector[B]]](Success(Vector.empty)) {
        case (Success(acc), a) => f(a).map(acc :+ _)
        case (failure, _)      => failure
      }
  }

  implicit class RichTry[A](val t: Try[A]) extends AnyVal {

    /**
      * The value of a success, or f applied to the error of a failure.
      */
    def recoverTotal(f: Throwable => A): A =
      t match {
        case Success(a) => a
        case Failure(e) => f(e)
      }
  }
}
