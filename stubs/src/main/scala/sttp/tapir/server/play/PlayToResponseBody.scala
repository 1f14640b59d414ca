// Stand-in for tapir-play-server's PlayToResponseBody, which the registry does not serve.
// Written from its callers: turns tapir's encoded body values into Play HttpEntity values (always
// Right); the content type comes from the codec format and, when given, the charset.
package sttp.tapir.server.play

import org.apache.pekko.NotUsed
import org.apache.pekko.stream.scaladsl.{FileIO, Flow, StreamConverters}
import org.apache.pekko.util.ByteString
import play.api.http.HttpEntity
import sttp.capabilities.pekko.PekkoStreams
import sttp.model.HasHeaders
import sttp.tapir.server.interpreter.ToResponseBody
import sttp.tapir.{CodecFormat, FileRange, InputStreamRange, RawBodyType, WebSocketBodyOutput}

import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.charset.Charset

class PlayToResponseBody extends ToResponseBody[Either[Nothing, HttpEntity], PekkoStreams] {

  override val streams: PekkoStreams = PekkoStreams

  override def fromRawValue[R](v: R, headers: HasHeaders, format: CodecFormat, bodyType: RawBodyType[R]): Either[Nothing, HttpEntity] =
    Right(bodyType match {
      case RawBodyType.StringBody(charset) =>
        HttpEntity.Strict(ByteString(v.asInstanceOf[String].getBytes(charset)), Some(contentType(format, Some(charset))))
      case RawBodyType.ByteArrayBody  => HttpEntity.Strict(ByteString(v.asInstanceOf[Array[Byte]]), Some(contentType(format, None)))
      case RawBodyType.ByteBufferBody => HttpEntity.Strict(ByteString(v.asInstanceOf[ByteBuffer]), Some(contentType(format, None)))
      case RawBodyType.InputStreamBody =>
        HttpEntity.Streamed(
          StreamConverters.fromInputStream(() => v.asInstanceOf[InputStream]),
          headers.contentLength,
          Some(contentType(format, None))
        )
      case RawBodyType.InputStreamRangeBody =>
        val range  = v.asInstanceOf[InputStreamRange]
        val length = range.range.map(_.contentLength)
        HttpEntity.Streamed(
          StreamConverters.fromInputStream(range.inputStreamFromRangeStart).via(takeBytes(length)),
          length.orElse(headers.contentLength),
          Some(contentType(format, None))
        )
      case RawBodyType.FileBody =>
        val fileRange = v.asInstanceOf[FileRange]
        val path      = fileRange.file.toPath
        val (data, length) = fileRange.range.flatMap(range => range.startAndEnd.map(_._1 -> range.contentLength)) match {
          case Some((start, length)) => FileIO.fromPath(path, 8192, start).via(takeBytes(Some(length))) -> length
          case None                  => FileIO.fromPath(path) -> fileRange.file.length()
        }
        HttpEntity.Streamed(data, Some(length), Some(contentType(format, None)))
      // Multipart response bodies throw in this stub, unlike tapir-play-server, which encodes them
      // as a multipart entity.
      case _: RawBodyType.MultipartBody => throw new UnsupportedOperationException("Multipart response bodies are not supported")
    })

  override def fromStreamValue(
      v: streams.BinaryStream,
      headers: HasHeaders,
      format: CodecFormat,
      charset: Option[Charset]
  ): Either[Nothing, HttpEntity] =
    Right(HttpEntity.Streamed(v, headers.contentLength, Some(contentType(format, charset))))

  override def fromWebSocketPipe[REQ, RESP](
      pipe: streams.Pipe[REQ, RESP],
      o: WebSocketBodyOutput[streams.Pipe[REQ, RESP], REQ, RESP, _, PekkoStreams]
  ): Either[Nothing, HttpEntity] =
    // WebSocket outputs throw here, unlike tapir-play-server, whose response body can also be a
    // Play message flow (its Left side), never used by this stub's Either[Nothing, HttpEntity].
    throw new UnsupportedOperationException("WebSocket outputs are not supported")

  private def contentType(format: CodecFormat, charset: Option[Charset]): String =
    charset.fold(format.mediaType)(format.mediaType.charset).toString

  /**
   * Passes the first `count` bytes (all of them when None) and then stops reading.
   */
  private def takeBytes(count: Option[Long]): Flow[ByteString, ByteString, NotUsed] =
    count.fold(Flow[ByteString]) { total =>
      Flow[ByteString]
        .statefulMap(() => total)(
          (remaining, chunk) => (remaining - chunk.size, remaining -> chunk.take(math.min(remaining, Int.MaxValue.toLong).toInt)),
          _ => None
        )
        .takeWhile { case (remaining, _) => remaining > 0 }
        .map(_._2)
    }
}
