/*
 * HttpServer calls serve with the request headers and the first value of each parameter.
 */
package http;

import java.util.Properties;

/**
 * Serves the requests under the path it is mounted on. The uri comes without that prefix; a null
 * answer means not found.
 */
public interface RequestHandler {
    Response.ResponseBody serve(String uri, Properties header, Properties parms);
}
