// Stand-in for tapir-play-server's PlayRequestBody, which the registry does not serve.
// Written from its callers: reads the body of the Play request that a ServerRequest wraps (its
// `underlying` Play request, whose body is an unread byte source) into tapir's raw body types.
// EntrypointWithEndpoint creates it by reflection through its first declared constructor with
// (serverOptions, materializer), so this class keeps exactly that one constructor.
package sttp.tapir.server.play

import org.apache.pekko.stream.scaladsl.{FileIO, Sink, Source}
import org.apache.pekko.stream.{Materializer, StreamLimitReachedException}
import org.apache.pekko.util.ByteString
import play.api.http.HttpErrorHandler
import play.api.libs.streams.Accumulator
import play.api.mvc.{MultipartFormData, Request, RequestHeader, Result}
import play.core.parsers.Multipart
import sttp.capabilities.StreamMaxLengthExceededException
import sttp.capabilities.pekko.PekkoStreams
import sttp.model.Part
import sttp.tapir.model.ServerRequest
import sttp.tapir.server.interpreter.{RawValue, RequestBody}
import sttp.tapir.{FileRange, InputStreamRange, RawBodyType}

import java.io.{ByteArrayInputStream, File}
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import scala.concurrent.{ExecutionContext, Future}
import scala.util.Try

class PlayRequestBody(serverOptions: PlayServerOptions, mat: Materializer) extends RequestBody[Future, PekkoStreams] {
  implicit private val ec: ExecutionContext = serverOptions.executionContext

  override val streams: PekkoStreams = PekkoStreams

  override def toRaw[R](serverRequest: ServerRequest, bodyType: RawBodyType[R], maxBytes: Option[Long]): Future[RawValue[R]] =
    Future.fromTry(Try(toStream(serverRequest, maxBytes))).flatMap { source =>
      val rawValue: Future[RawValue[_]] = bodyType match {
        case RawBodyType.StringBody(charset)  => readAll(source).map(bytes => RawValue(bytes.decodeString(charset)))
        case RawBodyType.ByteArrayBody        => readAll(source).map(bytes => RawValue(bytes.toArray))
        case RawBodyType.ByteBufferBody       => readAll(source).map(bytes => RawValue(ByteBuffer.wrap(bytes.toArray)))
        case RawBodyType.InputStreamBody      => readAll(source).map(bytes => RawValue(new ByteArrayInputStream(bytes.toArray)))
        case RawBodyType.InputStreamRangeBody =>
          readAll(source).map(bytes => RawValue(InputStreamRange(() => new ByteArrayInputStream(bytes.toArray))))
        case RawBodyType.FileBody =>
          writeFile(source).map { file =>
            val fileRange = FileRange(file)
            RawValue(fileRange, Seq(fileRange))
          }
        case multipart: RawBodyType.MultipartBody => multipartToRaw(playRequest(serverRequest), source, multipart, maxBytes)
      }
      rawValue.map(_.asInstanceOf[RawValue[R]])
    }

  /**
   * The unread body of the Play request, failing with StreamMaxLengthExceededException past
   * maxBytes.
   */
  override def toStream(serverRequest: ServerRequest, maxBytes: Option[Long]): streams.BinaryStream = {
    val source = playRequest(serverRequest).body match {
      case source: Source[_, _] => source.asInstanceOf[Source[ByteString, Any]]
      case other                => throw new IllegalArgumentException(s"The Play request body is not a byte source but ${other.getClass.getName}")
    }
    maxBytes.fold(source) { max =>
      source
        .limitWeighted(max)(_.size.toLong)
        .mapError { case _: StreamLimitReachedException => StreamMaxLengthExceededException(max) }
    }
  }

  private def playRequest(serverRequest: ServerRequest): Request[_] =
    serverRequest.underlying match {
      case request: Request[_] => request
      case other               => throw new IllegalArgumentException(s"The server request does not wrap a Play request: $other")
    }

  private def readAll(source: Source[ByteString, Any]): Future[ByteString] =
    source.runWith(Sink.fold(ByteString.empty)(_ ++ _))(mat)

  private def writeFile(source: Source[ByteString, Any]): Future[File] =
    serverOptions.createFile().flatMap(file => source.runWith(FileIO.toPath(file.toPath))(mat).map(_ => file))

  /**
   * Parsed with Play's multipart parser; file parts are written to files from createFile. Only the
   * parts that the body type names (or all of them when it has a default type) are kept, each
   * read as its part type; the files of the others are deleted. Nested multipart parts are not
   * supported.
   */
  private def multipartToRaw(
      request: RequestHeader,
      source: Source[ByteString, Any],
      bodyType: RawBodyType.MultipartBody,
      maxBytes: Option[Long]
  ): Future[RawValue[Seq[Part[Any]]]] = {
    val filePartHandler: Multipart.FileInfo => Accumulator[ByteString, MultipartFormData.FilePart[File]] = info =>
      Accumulator.flatten(serverOptions.createFile().map { file =>
        Accumulator(FileIO.toPath(file.toPath)).map { ioResult =>
          MultipartFormData.FilePart(info.partName, info.fileName, info.contentType, file, ioResult.count, info.dispositionType)
        }
      })(mat)
    val parser = Multipart.multipartParser(maxBytes.getOrElse(Int.MaxValue.toLong), true, filePartHandler, MultipartErrors)(mat)

    parser(request).run(source)(mat).flatMap {
      case Left(result) => Future.failed(new IllegalArgumentException(s"Invalid multipart body (status ${result.header.status})"))
      case Right(form) =>
        val dataParts = form.dataParts.toSeq.flatMap { case (name, values) =>
          bodyType.partType(name).toSeq.flatMap(partType => values.map(value => dataPart(name, value, partType).map(Some(_))))
        }
        val fileParts = form.files.map { filePart =>
          bodyType.partType(filePart.key) match {
            case Some(partType) => filePartToRaw(filePart, partType).map(Some(_))
            case None           => serverOptions.deleteFile(filePart.ref).map(_ => None)
          }
        }
        Future.sequence(dataParts ++ fileParts).map { parts =>
          val kept = parts.flatten
          RawValue(kept.map(_._1), kept.flatMap(_._2))
        }
    }
  }

  private def dataPart(name: String, value: String, partType: RawBodyType[_]): Future[(Part[Any], Seq[FileRange])] =
    partType match {
      case RawBodyType.StringBody(_) => Future.successful(Part[Any](name, value, Map.empty[String, String], Nil) -> Nil)
      case RawBodyType.FileBody =>
        serverOptions.createFile().map { file =>
          Files.write(file.toPath, value.getBytes(StandardCharsets.UTF_8))
          val fileRange = FileRange(file)
          Part[Any](name, fileRange, Map.empty[String, String], Nil) -> Seq(fileRange)
        }
      case other => Future.fromTry(Try(Part[Any](name, fromBytes(value.getBytes(StandardCharsets.UTF_8), other), Map.empty[String, String], Nil) -> Nil))
    }

  private def filePartToRaw(filePart: MultipartFormData.FilePart[File], partType: RawBodyType[_]): Future[(Part[Any], Seq[FileRange])] = {
    def part(body: Any): Part[Any] = {
      val withFileName = Part[Any](filePart.key, body, Map.empty[String, String], Nil).fileName(filePart.filename)
      filePart.contentType.fold(withFileName)(withFileName.contentType)
    }
    partType match {
      case RawBodyType.FileBody =>
        val fileRange = FileRange(filePart.ref)
        Future.successful(part(fileRange) -> Seq(fileRange))
      case other =>
        Future(Files.readAllBytes(filePart.ref.toPath))
          .flatMap(bytes => serverOptions.deleteFile(filePart.ref).map(_ => part(fromBytes(bytes, other)) -> Nil))
    }
  }

  private def fromBytes(bytes: Array[Byte], partType: RawBodyType[_]): Any =
    partType match {
      case RawBodyType.StringBody(charset)  => new String(bytes, charset)
      case RawBodyType.ByteArrayBody        => bytes
      case RawBodyType.ByteBufferBody       => ByteBuffer.wrap(bytes)
      case RawBodyType.InputStreamBody      => new ByteArrayInputStream(bytes)
      case RawBodyType.InputStreamRangeBody => InputStreamRange(() => new ByteArrayInputStream(bytes))
      case other                            => throw new UnsupportedOperationException(s"Multipart parts of type $other are not supported")
    }

  /**
   * Play's parser reports a malformed body through an error handler; this one fails the parsing
   * with the parser's message.
   */
  private object MultipartErrors extends HttpErrorHandler {
    override def onClientError(request: RequestHeader, statusCode: Int, message: String): Future[Result] =
      Future.failed(new IllegalArgumentException(s"Invalid multipart body: $message"))

    override def onServerError(request: RequestHeader, exception: Throwable): Future[Result] =
      Future.failed(exception)
  }
}
