/*
 * Reactive error handler that turns any exception into a JSON `ResultDetail` response. It maps
 * data-access, validation and illegal-argument errors to 400 and keeps the status carried by
 * WebClient and `ResponseStatusException` errors. Everything else becomes 500. `@Order(-2)` places
 * it ahead of Spring Boot's default error handler.
 */
package inc.yukawa.chain.modules.docs.service.rest;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import inc.yukawa.chain.base.core.domain.result.ResultDetail;

import javax.validation.ValidationException;

import org.springframework.boot.web.reactive.error.ErrorWebExceptionHandler;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.core.io.buffer.DataBufferFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.web.reactive.function.client.WebClientResponseException;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

@Configuration
@Order(-2)
public class GlobalErrorHandler implements ErrorWebExceptionHandler {

    private ObjectMapper objectMapper;

    public GlobalErrorHandler(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    @Override
    public Mono<Void> handle(ServerWebExchange exchange, Throwable t) {
        HttpStatus status;
        // `IllegalArgumentException` covers the `Assert` failures thrown by argument validation,
        // so bad ids or versions become 400 rather than 500.
        if (t instanceof DataAccessException || t instanceof ValidationException || t instanceof IllegalArgumentException ) {
            status = HttpStatus.BAD_REQUEST;
        } else if (t instanceof WebClientResponseException) {
            status = ((WebClientResponseException) t).getStatusCode();
        } else if (t instanceof ResponseStatusException) {
            status = ((ResponseStatusException) t).getStatus();
        } else {
            status = HttpStatus.INTERNAL_SERVER_ERROR;
        }

        ServerHttpResponse rsp = exchange.getResponse();
        DataBufferFactory bufferFactory = rsp.bufferFactory();
        // The buffer is allocated immediately, but it is filled only when the response subscribes.
        // If the `ResultDetail` cannot be serialized, the serializer's own message is written as
        // raw bytes instead.
        Mono<DataBuffer> dataBuffer = Mono.just( bufferFactory.allocateBuffer() ).map( b -> {
            try {
                return b.write( objectMapper.writeValueAsBytes( ResultDetail.error( t.getMessage(), status.toString(), t.getClass() ) ) );
            } catch (JsonProcessingException e) {
                return b.write( e.getMessage().getBytes() );
            }
        } );
        // Status and content type are set before `writeWith`, which commits the response headers.
        rsp.setStatusCode( status );
        rsp.getHeaders().setContentType( MediaType.APPLICATION_JSON );
        return rsp.writeWith( dataBuffer );
    }
}
