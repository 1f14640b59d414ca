package org.cyvetra.scalligraph.utils

object FunctionalCondition {

  /**
    * Conditional steps in a chain of transformations: `q.when(cond)(f)` is `f(q)` when cond holds
    * and `q` otherwise.
    */
  implicit class When[A](val a: A) extends AnyVal {
    def when(cond: Boolean)(f: A => A): A = if (cond) f(a) else a

    /**
      * `f(a, b)` when the option holds b, `a` when it is empty.
      */
    def merge[B](opt: Option[B])(f: (A, B) => A): A = opt.fold(a)(f(a, _))
  }
}
