/*
 * Tests that the endpoint helpers inherited from ScalligraphEndpoint store capability, permission,
 * scope, internal and MFA requirements as endpoint attributes and docs extensions. They also check
 * that the finite-duration codec refuses values it cannot bound, and that a JSON body schema drops
 * its file fields.
 */
package org.cyvetra.scalligraph.controllers

import org.cyvetra.scalligraph.auth.{Permission, Scope}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.libs.json.{Json, OFormat}
import sttp.tapir.docs.apispec.DocsExtensionAttribute._
import sttp.tapir.{DecodeResult, FieldName, SchemaType, TapirFile}

import scala.concurrent.duration._

/**
 * Body type that mixes a JSON field with two file parts, used to check which fields survive in the
 * schema.
 */
case class Upload(name: String, attachment: TapirFile, preview: Option[TapirFile])
object Upload {
  /**
   * The format only reads and writes name. Reading fills attachment with null and preview with
   * None, so this format is only fit to give jsonBodyRemoveFileParts a JSON codec.
   */
  implicit val format: OFormat[Upload] = OFormat[Upload](
    js => (js \ "name").validate[String].map(Upload(_, null, None)),
    (u: Upload) => Json.obj("name" -> u.name)
  )
}

/**
 * Extends the trait under test so endpoint, finiteDurationCodec and jsonBodyRemoveFileParts are
 * called as inherited members.
 */
class ScalligraphEndpointTest extends ScalligraphEndpoint {

  @Test def requirementsAreAttributesWithDocsExtensions(): Unit = {
    val e = endpoint.get
      .requireCapability(Capability("cortex"), Capability("misp"))
      .requirePermission(Permission("manageCase"))
      .requireScope(Scope("admin"), Scope("audit"))
      .internal
      .ignoreMFAEnforcement
    assertEquals(Some(Set(Capability("cortex"), Capability("misp"))), e.attribute(ScalligraphEndpoint.capabilityAttribute))
    assertEquals(Some(Set(Permission("manageCase"))), e.attribute(EntrypointWithEndpoint.permissionsAttribute))
    assertEquals(Some(Set(Scope("admin"), Scope("audit"))), e.attribute(EntrypointWithEndpoint.scopesAttribute))
    assertTrue(e.attribute(EntrypointWithEndpoint.internalAttribute).isDefined)
    assertTrue(e.attribute(EntrypointWithEndpoint.ignoreMFAEnforcementAttribute).isDefined)
    // Only the last dash-separated part of each extension key is compared. The expected list has
    // four entries, so ignoreMFAEnforcement sets an attribute but adds no docs extension.
    assertEquals(
      List(
        "capabilities" -> """["cortex","misp"]""",
        "permissions"  -> """["manageCase"]""",
        "scopes"       -> """["admin","audit"]""",
        "internal"     -> "true"
      ),
      e.info.docsExtensions.map(d => d.key.split('-').last -> d.rawValue).toList
    )
  }

  @Test def finiteDurationCodecRejectsInfinite(): Unit = {
    assertEquals(DecodeResult.Value(10.seconds), finiteDurationCodec.decode("10 seconds"))
    assertEquals("10 seconds", finiteDurationCodec.encode(10.seconds))
    // "Inf" is an infinite duration rather than a bad string, yet it must still decode to an
    // error, like the unparseable "soon".
    assertTrue(finiteDurationCodec.decode("Inf").isInstanceOf[DecodeResult.Error])
    assertTrue(finiteDurationCodec.decode("soon").isInstanceOf[DecodeResult.Error])
  }

  @Test def bodySchemaWithoutFileParts(): Unit =
    // After the file parts are removed, the product schema keeps only the name field.
    jsonBodyRemoveFileParts[Upload].codec.schema.schemaType match {
      case SchemaType.SProduct(fields) => assertEquals(List(FieldName("name")), fields.map(_.name))
      case other                       => fail(s"not a product: $other")
    }
}
