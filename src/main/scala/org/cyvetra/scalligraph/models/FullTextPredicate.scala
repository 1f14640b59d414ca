package org.cyvetra.scalligraph.models

/**
 * Marks the predicates (BiPredicates) that search the words of a text rather than the text as a
 * whole: on a full-text indexed property they are run on the analysed field.
 */
trait FullTextPredicate
