/*
 * Turns exceptions that reach the controllers into JSON error answers carrying a status code and
 * the exception's message. Each handler picks an HTTP status and hands off to answer, which builds
 * an ordered map of status and message. The supplier conflict handler then adds the existing
 * card's id and name to that same map. Both kinds of conflict answer 409, so clients tell them
 * apart by whether existingId is present.
 */
package bg.market.partner.controller;

import bg.market.partner.lookup.LookupUnavailableException;
import bg.market.partner.service.CardChangedException;
import bg.market.partner.service.ExistingSupplierException;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/** The common answers for the API's errors; the body carries the exception's message. */
@RestControllerAdvice
public class ApiExceptionHandler {

    @ExceptionHandler(NoSuchElementException.class)
    public ResponseEntity<Map<String, Object>> notFound(NoSuchElementException e) {
        return answer(HttpStatus.NOT_FOUND, e);
    }

    /**
     * Any IllegalArgumentException reaching a controller answers 400, with its message as the
     * body's message.
     */
    @ExceptionHandler(IllegalArgumentException.class)
    public ResponseEntity<Map<String, Object>> badRequest(IllegalArgumentException e) {
        return answer(HttpStatus.BAD_REQUEST, e);
    }

    @ExceptionHandler(ExistingSupplierException.class)
    public ResponseEntity<Map<String, Object>> existingSupplier(ExistingSupplierException e) {
        ResponseEntity<Map<String, Object>> answer = answer(HttpStatus.CONFLICT, e);
        // The body is the LinkedHashMap built in answer, so it takes extra keys, and these follow
        // status and message in the JSON.
        answer.getBody().put("existingId", e.existingId());
        answer.getBody().put("existingName", e.existingName());
        return answer;
    }

    @ExceptionHandler(CardChangedException.class)
    public ResponseEntity<Map<String, Object>> cardChanged(CardChangedException e) {
        return answer(HttpStatus.CONFLICT, e);
    }

    /** Also answers LookupDeferredException, which extends it. */
    @ExceptionHandler(LookupUnavailableException.class)
    public ResponseEntity<Map<String, Object>> unavailable(LookupUnavailableException e) {
        return answer(HttpStatus.SERVICE_UNAVAILABLE, e);
    }

    /**
     * A LinkedHashMap keeps status before message in the JSON; the status field repeats the
     * response code as a number, e.g. 404.
     */
    private static ResponseEntity<Map<String, Object>> answer(HttpStatus status, RuntimeException e) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("status", status.value());
        body.put("message", e.getMessage());
        return ResponseEntity.status(status).body(body);
    }
}
