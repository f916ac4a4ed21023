package bg.market.replication;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.LinkedHashSet;
import java.util.Set;

import org.springframework.core.MethodParameter;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpInputMessage;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.servlet.mvc.method.annotation.RequestBodyAdviceAdapter;

/**
 * The top-level JSON fields the current request's body carried, for a body whose parameter is
 * marked {@link KeepsUnsent}.
 */
public final class SentFields {

    private static final String ATTRIBUTE = SentFields.class.getName();

    private SentFields() {}

    /** The field names of the current {@code @KeepsUnsent} body, or null where there is none. */
    @SuppressWarnings("unchecked")
    public static Set<String> current() {
        RequestAttributes request = RequestContextHolder.getRequestAttributes();
        return request == null ? null
                : (Set<String>) request.getAttribute(ATTRIBUTE, RequestAttributes.SCOPE_REQUEST);
    }

    /** Whether the field was sent; a null set counts every field as sent. */
    public static boolean sent(Set<String> sent, String field) {
        return sent == null || sent.contains(field);
    }

    /** Records the field names while a {@code @KeepsUnsent} body is read. */
    @ControllerAdvice
    static class Recorder extends RequestBodyAdviceAdapter {

        private final ObjectMapper json;

        Recorder(ObjectMapper json) {
            this.json = json;
        }

        @Override
        public boolean supports(MethodParameter parameter, Type targetType,
                                Class<? extends HttpMessageConverter<?>> converterType) {
            return parameter.hasParameterAnnotation(KeepsUnsent.class);
        }

        @Override
        public HttpInputMessage beforeBodyRead(HttpInputMessage message, MethodParameter parameter, Type targetType,
                                               Class<? extends HttpMessageConverter<?>> converterType)
                throws IOException {
            byte[] body = message.getBody().readAllBytes();
            Set<String> names = new LinkedHashSet<>();
            try {
                JsonNode tree = json.readTree(body);
                if (tree != null && tree.isObject()) {
                    tree.fieldNames().forEachRemaining(names::add);
                }
            } catch (IOException unreadable) {
                // the converter reports the malformed body itself
            }
            RequestAttributes request = RequestContextHolder.getRequestAttributes();
            if (request != null) {
                request.setAttribute(ATTRIBUTE, names, RequestAttributes.SCOPE_REQUEST);
            }
            return new HttpInputMessage() {
                @Override
                public InputStream getBody() {
                    return new ByteArrayInputStream(body);
                }

                @Override
                public HttpHeaders getHeaders() {
                    return message.getHeaders();
                }
            };
        }
    }
}
