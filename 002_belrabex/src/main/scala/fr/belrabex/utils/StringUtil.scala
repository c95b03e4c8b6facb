package fr.belrabex.utils

object StringUtil {
  /** Folds the case and the accents of an SQL expression, so that a LIKE ignores both. */
  def normalize(sqlExpression: String): String =
    s"translate(lower($sqlExpression), 'àâäáãåçéèêëíìîïñóòôöõúùûüýÿœ', 'aaaaaaceeeeiiiinooooouuuuyyo')"

  def inList(values: Iterable[Any]): String = values.mkString(",")

  def inListStr(values: Iterable[String]): String = values.map(value => "'" + value.replace("'", "''") + "'").mkString(",")

  def inListDouble(values: Iterable[Double]): String = values.mkString(",")
}
