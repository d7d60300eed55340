/*
 * A stand-in for the Sumo Logic service, not the service itself. It serves only the call the
 * plug-in makes, the messages of a search job, from a JSON data file that maps search-job ids to
 * their messages, behind Basic authentication with the access id and access key it is started with.
 * Run: SumoLogicStandIn PORT ACCESS_ID ACCESS_KEY DATA_FILE (port 0 takes any free port).
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

import groovy.json.JsonOutput
import groovy.json.JsonSlurper

import java.util.regex.Matcher

class SumoLogicStandIn {

    private final HttpServer server
    private final Map<String, List<Map<String, String>>> jobs
    private final String authorization

    SumoLogicStandIn(int port, String accessId, String accessKey, File dataFile) {
        jobs = new JsonSlurper().parse(dataFile) as Map
        authorization = "Basic " + "${accessId}:${accessKey}".getBytes("UTF-8").encodeBase64()
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        server.createContext("/api/v1/search/jobs/") { HttpExchange exchange -> answer(exchange) }
        server.start()
    }

    String getUrl() {
        return "http://127.0.0.1:${server.address.port}"
    }

    void stop() {
        server.stop(0)
    }

    private void answer(HttpExchange exchange) {
        Matcher path = exchange.requestURI.path =~ '^/api/v1/search/jobs/([^/]+)/messages$'
        if (exchange.requestHeaders.getFirst("Authorization") != authorization) {
            // The challenge lets a client that waits for it answer with its credentials.
            exchange.responseHeaders.add("WWW-Authenticate", 'Basic realm="Sumo Logic stand-in"')
            reply(exchange, 401, [status: 401, code: "unauthorized", message: "Credential could not be verified."])
        } else if (!path.matches() || !jobs.containsKey(path.group(1))) {
            reply(exchange, 404, [status: 404, code: "jobs.not.found", message: "Job ID is invalid."])
        } else {
            Map<String, String> query = (exchange.requestURI.query ?: "").tokenize("&").collectEntries { it.split("=", 2) as List }
            List<Map<String, String>> page = jobs[path.group(1)].drop((query.offset ?: "0") as int).take((query.limit ?: "100") as int)
            List fields = page*.keySet().flatten().unique().collect { [name: it, fieldType: "string", keyField: false] }
            reply(exchange, 200, [fields: fields, messages: page.collect { [map: it] }])
        }
    }

    private static void reply(HttpExchange exchange, int status, Map body) {
        byte[] bytes = JsonOutput.toJson(body).getBytes("UTF-8")
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.length)
        exchange.responseBody.withStream { it.write(bytes) }
    }

    static void main(String[] args) {
        SumoLogicStandIn standIn = new SumoLogicStandIn(args[0] as int, args[1], args[2], new File(args[3]))
        println "Sumo Logic stand-in listening on ${standIn.url}"
    }
}
