// Stand-in for tapir-play-server's PlayServerOptions, which the registry does not serve.
// Written from its callers: how request bodies get temporary files and how those files are deleted.
package sttp.tapir.server.play

import java.io.File
import java.nio.file.Files
import scala.concurrent.{ExecutionContext, Future}

case class PlayServerOptions(
    createFile: () => Future[File],
    deleteFile: File => Future[Unit],
    executionContext: ExecutionContext
)

object PlayServerOptions {

  /**
   * Temporary files go to the JVM's temporary directory; file work runs on the given context.
   */
  def default(implicit ec: ExecutionContext): PlayServerOptions =
    PlayServerOptions(
      () => Future(Files.createTempFile("tapir", ".tmp").toFile),
      file => Future(Files.deleteIfExists(file.toPath)).map(_ => ()),
      ec
    )
}
