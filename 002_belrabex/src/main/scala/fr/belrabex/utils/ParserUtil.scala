/*
 * Supplies implicit anorm column readers that turn a SQL array value into an optional Scala
 * sequence of Int or of String. Each reader maps SQL NULL to None and a java.sql.Array to Some of
 * its elements. Any other value, or an array whose conversion throws, becomes a TypeDoesNotMatch
 * error.
 */
package fr.belrabex.utils

import anorm.{Column, MetaDataItem, TypeDoesNotMatch}

object ParserUtil {
  implicit val optionSeqIntColumn: Column[Option[Seq[Int]]] = Column { (value, meta) =>
    // The qualified column name is used only in the message for non-array values.
    val MetaDataItem(qualified, _, _) = meta
    value match {
      case a: java.sql.Array =>
        try {
          // A primitive array from the driver fails this cast; the catch below returns it as
          // TypeDoesNotMatch.
          val array = a.getArray.asInstanceOf[Array[Object]]
          // Elements are parsed from their text, so {1, 2} gives Some(Seq(1, 2)); a null or
          // non-numeric element fails.
          Right(Some(array.toSeq.map(_.toString.toInt)))
        } catch {
          case e: Exception =>
            Left(TypeDoesNotMatch("Cannot convert " + value + ": " + e.getMessage))
        }
      case _ => {
        if (value != null) {
          Left(TypeDoesNotMatch("Cannot convert " + value + ":" + value.getClass + " to Option[Seq[Int]] for column " + qualified))
        } else {
          // A NULL column reads as absent, not as an error.
          Right(None)
        }
      }
    }
  }
  implicit val optionSeqStringColumn: Column[Option[Seq[String]]] = Column { (value, meta) =>
    val MetaDataItem(qualified, _, _) = meta
    value match {
      case a: java.sql.Array =>
        try {
          val array = a.getArray.asInstanceOf[Array[Object]]
          // A null element makes toString throw, which the catch turns into TypeDoesNotMatch.
          Right(Some(array.toSeq.map(_.toString)))
        } catch {
          case e: Exception =>
            Left(TypeDoesNotMatch("Cannot convert " + value + ": " + e.getMessage))
        }
      case _ => {
        if (value != null) {
          Left(TypeDoesNotMatch("Cannot convert " + value + ":" + value.getClass + " to Option[Seq[String]] for column " + qualified))
        } else {
          Right(None)
        }
      }
    }
  }
}
