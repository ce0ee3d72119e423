package org.solnerel.ws.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientResponseContext;
import javax.ws.rs.client.ClientResponseFilter;
import javax.ws.rs.core.MediaType;

import org.glassfish.jersey.message.internal.Statuses;

/**
 * A client response filter that puts the text of a text/plain error response in place of its reason,
 * so that the client's exception carries the server's message.
 */
public class ErrorResponseFilter implements ClientResponseFilter {

    /** Replaces the reason of a text/plain error response with its text. */
    @Override
    public void filter(ClientRequestContext request, ClientResponseContext response) throws IOException {
        if (response.getStatus() >= 400 && response.hasEntity()
            && MediaType.TEXT_PLAIN_TYPE.isCompatible(response.getMediaType())) {
            byte[] text = response.getEntityStream().readAllBytes();
            // The stream is consumed, so it is replaced for any later reader.
            response.setEntityStream(new ByteArrayInputStream(text));
            response.setStatusInfo(Statuses.from(response.getStatusInfo(), new String(text, StandardCharsets.UTF_8)));
        }
    }
}
