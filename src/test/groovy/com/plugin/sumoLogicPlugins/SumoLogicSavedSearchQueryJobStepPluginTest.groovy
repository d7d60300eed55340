/*
 * Tests the Sumo Logic saved-search step end to end against a local HTTP server, started once for
 * the class, that serves search-job messages from stubs/search-jobs.json behind Basic
 * authentication with ID1 and SECRET1. Each test runs the real plug-in through RunStep.runStep,
 * which turns name=value settings into a Rundeck framework folder, key storage and an execution
 * context. The helper settings lays per-test overrides over a working configuration, run records
 * every log call as [level, message, meta], and failure asserts the StepException's reason. The
 * server must be up before any test runs, because settings reads its URL.
 */
package com.plugin.sumoLogicPlugins

import com.dtolabs.rundeck.core.execution.workflow.steps.PluginStepContextImpl
import com.dtolabs.rundeck.core.execution.workflow.steps.StepException
import com.dtolabs.rundeck.core.plugins.configuration.Description
import com.dtolabs.rundeck.core.plugins.configuration.PluginAdapterUtility
import com.dtolabs.rundeck.plugins.util.DescriptionBuilder

import example.RunStep

import groovy.json.JsonSlurper

import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

import stubs.SumoLogicStandIn

import static org.junit.jupiter.api.Assertions.assertEquals
import static org.junit.jupiter.api.Assertions.assertThrows
import static org.junit.jupiter.api.Assertions.assertTrue

class SumoLogicSavedSearchQueryJobStepPluginTest {

    static SumoLogicStandIn standIn

    @BeforeAll
    static void start() {
        // Port 0 lets the system pick any free port, and the data file is resolved against the
        // working directory.
        standIn = new SumoLogicStandIn(0, "ID1", "SECRET1", new File("stubs/search-jobs.json"))
    }

    @AfterAll
    static void stop() {
        standIn.stop()
    }

    Map<String, String> settings(Map<String, String> values) {
        // Groovy map addition keeps the right-hand value on clashes, so accessKeyPath: "" blanks
        // the path while key storage still holds SECRET1.
        return [accessId: "ID1", accessKeyPath: "keys/sumo", "keys/sumo": "SECRET1", deployment: standIn.url] + values
    }

    List<List> run(Map<String, String> values) {
        List<List> logged = []
        RunStep.runStep(new SumoLogicSavedSearchQueryJobStepPlugin(), values) { int level, String message, Map meta -> logged << [level, message, meta] }
        return logged
    }

    StepException failure(SumoFailureReason reason, Map<String, String> values) {
        StepException exception = assertThrows(StepException) { run(values) }
        assertEquals(reason, exception.failureReason)
        return exception
    }

    @Test
    void describedAsRundeckDescribesIt() {
        Description description = PluginAdapterUtility.buildDescription(new SumoLogicSavedSearchQueryJobStepPlugin(), DescriptionBuilder.builder())
        assertEquals(["sumoLogicSavedquery", "Sumo Logic / Execute a Saved Search Query"], [description.name, description.title])
        // The order is asserted, so properties[2] is deployment, which the FreeSelect check relies
        // on.
        assertEquals(["accessId", "searchJob", "deployment", "accessKeyPath"], description.properties*.name)
        assertEquals([false, true, false, false], description.properties*.required)
        assertEquals("FreeSelect", description.properties[2].type.name())
    }

    @Test
    void deploymentChoicesAreTheNineEndpoints() {
        Map choices = new SumoLogicSavedSearchQueryJobStepPlugin().dynamicProperties([:], null).deployment
        assertEquals(9, choices.size())
        assertEquals("US1", choices["https://api.sumologic.com"])
    }

    @Test
    void logsTheMessagesOfTheJobLastToFirst() {
        List<List> logged = run(settings(searchJob: "JOB1"))
        List<Map> entries = logged.collect { new JsonSlurper().parseText(it[1]) as Map }
        // Each logged message is JSON with a single key whose value is the message's field map, so
        // values()[0]._raw is the message text.
        assertEquals(["user alice logged out", "user alice opened report 7", "user alice logged in"], entries.collect { it.values()[0]._raw })
        // The key must equal _messagetime in milliseconds formatted by Date.toLocaleString, which
        // depends on the JVM's default locale and time zone.
        entries.each { assertEquals(new Date(it.values()[0]._messagetime as long).toLocaleString(), it.keySet()[0]) }
        // Multiplying the list by 3 gives three identical entries: level 2 with an
        // application/json content-data-type.
        assertEquals([[2, [("content-data-type"): "application/json"]]] * 3, logged.collect { [it[0], it[2]] })
    }

    @Test
    void eachSettingComesFromStepThenProjectThenFramework() {
        Map<String, String> values = [
                "project.sumoLogic.deployment": "project-url", "project.sumoLogic.access_id": "project-id",
                "sumoLogic.deployment": "framework-url", "sumoLogic.access_id": "framework-id", "sumoLogic.access_key_path": "keys/framework",
                "keys/framework": "framework-secret"]
        Map resolved = SumoUtil.authForStepPlugin([accessId: "step-id", deployment: ""],
                PluginStepContextImpl.from(RunStep.context(values, null)))
        // The step's accessId beats both the project and framework values. The empty step
        // deployment falls through to the project value, which beats the framework one. With no
        // key path on the step or project, the secret comes from the framework's path.
        assertEquals([accessKey: "step-id", secretKey: "framework-secret", deployment: "project-url"], resolved)
    }

    @Test
    void unsetSettingsAreAuthenticationErrors() {
        SumoFailureReason reason = SumoFailureReason.AuthenticationError
        // With nothing set, the deployment is the first setting reported missing.
        assertTrue(failure(reason, [searchJob: "JOB1"]).message.startsWith("URL/deployment"))
        assertTrue(failure(reason, settings(searchJob: "JOB1", accessId: "")).message.startsWith("Access key"))
        assertTrue(failure(reason, settings(searchJob: "JOB1", accessKeyPath: "")).message.startsWith("Secret Key"))
    }

    @Test
    void keyPathWithNothingStoredIsKeyStorageError() {
        failure(SumoFailureReason.KeyStorage, settings(searchJob: "JOB1", accessKeyPath: "keys/missing"))
    }

    @Test
    void wrongSecretAndUnknownJobAreSearchStatusErrors() {
        // The server answers a wrong secret with 401 and an unknown job id with 404, and the step
        // reports both the same way.
        failure(SumoFailureReason.SearchStatusError, settings(searchJob: "JOB1", "keys/sumo": "WRONG"))
        failure(SumoFailureReason.SearchStatusError, settings(searchJob: "NOPE"))
    }

    @Test
    void jobWithNoMessagesSucceedsAndLogsNothing() {
        assertEquals([], run(settings(searchJob: "EMPTY")))
    }
}
