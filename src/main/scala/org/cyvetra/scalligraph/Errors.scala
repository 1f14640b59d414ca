/*
 * Client-facing errors, each fixing its own type tag and HTTP status: 401 for AuthenticationError,
 * 403 for AuthorizationError and MultiFactorConfigurationRequired, and 400 for the rest.
 * MultiError and AttributeCheckingError join their child errors' messages into their own message.
 * Their JSON lists each child's JSON under "errors".
 */
package org.cyvetra.scalligraph

import play.api.libs.json.{JsObject, JsResultException, JsValue, Json}

/**
 * Base of the errors that are answered to the client: `status` is the HTTP status and `toJson`
 * the body that ErrorHandler sends.
 */
abstract class GenericError(val `type`: String, message: String, cause: Throwable = null) extends Exception(message, cause) {
  val status: Int
  /**
   * getMessage is the message built in the subclass's constructor, so a MultiError's JSON message
   * is its joined text, not the bare message argument.
   */
  def toJson: JsObject = Json.obj("type" -> `type`, "message" -> getMessage)
}

case class AuthenticationError(message: String, cause: Throwable = null) extends GenericError("AuthenticationError", message, cause) {
  override val status: Int = 401
}

case class AuthorizationError(message: String) extends GenericError("AuthorizationError", message) {
  override val status: Int = 403
}

case class MultiFactorConfigurationRequired(message: String) extends GenericError("MultiFactorConfigurationRequired", message) {
  override val status: Int = 403
}

case class BadRequestError(message: String) extends GenericError("BadRequest", message) {
  override val status: Int = 400
}

/**
 * MultiError("Bad input", Seq(BadRequestError("a"), BadRequestError("b"))) has the message "Bad
 * input: a; b"; with no errors it is "Bad input: ".
 */
case class MultiError(message: String, errors: Seq[GenericError])
    extends GenericError("MultiError", errors.map(_.getMessage).mkString(s"$message: ", "; ", "")) {
  override val status: Int      = 400
  /**
   * The status stays 400 whatever statuses the child errors have.
   */
  override def toJson: JsObject = super.toJson + ("errors" -> Json.toJson(errors.map(_.toJson)))
}

/**
 * The message names each failing field of the JSON, for example "Invalid json: /user/name: error.path.missing".
 */
case class InvalidJsonError(jsResultException: Option[JsResultException], cause: Throwable)
    extends GenericError(
      "InvalidJson",
      jsResultException.fold(s"Invalid json: ${cause.getMessage}") { e =>
        // Each path's messages are joined with ", " and the paths with "; ". Without a
        // JsResultException, the cause's message is used, so a cause is needed then.
        e.errors
          .map { case (path, errors) => s"$path: ${errors.flatMap(_.messages).mkString(", ")}" }
          .mkString("Invalid json: ", "; ", "")
      },
      cause
    ) {
  override val status: Int = 400
}

/**
 * Example: name "age", format "integer", no accepted input, value JsString("x") gives: Attribute
 * age has invalid format: "x" (expected integer).
 */
case class InvalidFormatAttributeError(name: String, format: String, acceptedInput: Set[String], value: JsValue)
    extends GenericError(
      "InvalidFormatAttributeError",
      s"Attribute $name has invalid format: $value${if (format.nonEmpty) s" (expected $format)" else ""}" +
        (if (acceptedInput.nonEmpty) s", accepted input: ${acceptedInput.mkString(", ")}" else "")
    ) {
  override val status: Int = 400
}

/**
 * No prefix is added, so an empty list gives an empty message.
 */
case class AttributeCheckingError(errors: Seq[InvalidFormatAttributeError])
    extends GenericError("AttributeCheckingError", errors.map(_.getMessage).mkString("; ")) {
  override val status: Int      = 400
  override def toJson: JsObject = super.toJson + ("errors" -> Json.toJson(errors.map(_.toJson)))
}
