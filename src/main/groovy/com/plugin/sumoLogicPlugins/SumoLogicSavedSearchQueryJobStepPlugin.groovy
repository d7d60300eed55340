/*
 * Runs as a Rundeck workflow step that fetches the messages of an existing Sumo Logic search job
 * and writes each one to the execution log as JSON. Rundeck fills the annotated fields before
 * executeStep runs. executeStep gathers the credential and deployment fields and resolves them
 * through SumoUtil. It then builds a client aimed at the resolved endpoint, requests one page of
 * messages and logs them from last to first. dynamicProperties supplies the choice list behind the
 * deployment field.
 */
package com.plugin.sumoLogicPlugins

import com.dtolabs.rundeck.core.Constants
import com.dtolabs.rundeck.core.execution.workflow.steps.StepException
import com.dtolabs.rundeck.core.plugins.Plugin
import com.dtolabs.rundeck.core.plugins.configuration.DynamicProperties
import com.dtolabs.rundeck.core.plugins.configuration.PropertyScope
import com.dtolabs.rundeck.plugins.descriptions.PluginDescription
import com.dtolabs.rundeck.plugins.descriptions.PluginProperty
import com.dtolabs.rundeck.plugins.descriptions.RenderingOption
import com.dtolabs.rundeck.plugins.descriptions.RenderingOptions
import com.dtolabs.rundeck.plugins.descriptions.SelectValues
import com.dtolabs.rundeck.plugins.step.PluginStepContext
import com.dtolabs.rundeck.plugins.step.StepPlugin
import com.sumologic.client.SumoLogicClient
import com.sumologic.client.model.LogMessage
import com.sumologic.client.searchjob.model.GetMessagesForSearchJobResponse

import groovy.json.JsonOutput

import org.rundeck.app.spi.Services

@Plugin(service = "WorkflowStep", name = "sumoLogicSavedquery")
@PluginDescription(title = "Sumo Logic / Execute a Saved Search Query",
        description = "Retrieve logs from a saved Search Query.\n\n See [here](https://help.sumologic.com/05Search/Get-Started-with-Search/Search-Basics/Save-a-Search) for more details on Saved Searches.")
class SumoLogicSavedSearchQueryJobStepPlugin implements StepPlugin, DynamicProperties {

    public static final String PROVIDER_TITLE = "Sumo Logic / Execute a Saved Search Query"
    public static final String PROVIDER_DESCRIPTION = "Retrieve logs from a saved Search Query.\n\n See [here](https://help.sumologic.com/05Search/Get-Started-with-Search/Search-Basics/Save-a-Search) for more details on Saved Searches."
    @PluginProperty(title = "Access ID",
            description = 'Sumo Logic Access Key ID. Leave blank to set it at project(project.sumoLogic.access_id) or framework level(sumoLogic.access_id)',
            required = false, scope = PropertyScope.Instance)
    @RenderingOption(key = 'groupName', value = "Credentials")
    String accessId

    @PluginProperty(title = "Search job ID",
            description = 'The ID of the search job with the query to get results from',
            required = true, scope = PropertyScope.Instance)
    String searchJob

    /**
     * dynamicValues makes the choices come from dynamicProperties, and freeSelect still lets a
     * user type an endpoint that is not in that list.
     */
    @SelectValues(freeSelect = true, dynamicValues = true, values = [])
    @PluginProperty(title = "Deployment",
            description = "Select the Deployment and associated API endpoint for your Sumo Logic instance. Leave Blank to set it at project level (project.sumoLogic.deployment) or framework level (sumoLogic.deployment). \n\n  For more details on Sumo endpoints, click [here](https://help.sumologic.com/APIs/General-API-Information/Sumo-Logic-Endpoints-by-Deployment-and-Firewall-Security)",
            required = false)
    @RenderingOption(key = 'groupName', value = "Connection")
    String deployment

    @PluginProperty(title = "Access Key",
            description = "Sumo Logic Access key. Leave blank to set it at project(project.sumoLogic.access_key_path) or framework level(sumoLogic.access_key_path)",
            required = false, scope = PropertyScope.Instance)
    /**
     * The field holds a key storage path, not the secret itself; the picker starts at the keys
     * root and only offers entries marked as passwords.
     */
    @RenderingOptions([
            @RenderingOption(
                    key = "selectionAccessor",
                    value = "STORAGE_PATH"
            ),
            @RenderingOption(key = 'groupName', value = "Credentials"),
            @RenderingOption(
                    key = 'storage-path-root',
                    value = "keys"
            ),
            @RenderingOption(
                    key = 'storage-file-meta-filter',
                    value = "Rundeck-data-type=password"
            )
    ])
    String accessKeyPath

    @Override
    void executeStep(final PluginStepContext context, final Map<String, Object> configuration) throws StepException {
        // These keys are the names SumoUtil.authForStepPlugin is handed, and its returned map
        // supplies accessKey, secretKey and deployment for the client.
        Map configMap = [
                accessId    : accessId,
                accessKeyPath        : accessKeyPath,
                deployment: deployment
        ]
        Map authSettings = SumoUtil.authForStepPlugin(configMap, context)
        SumoLogicClient client = new SumoLogicClient(authSettings.accessKey, authSettings.secretKey)
        // The endpoint must be set before the first request, so that the call goes to the chosen
        // deployment.
        client.setURL(authSettings.deployment)

        GetMessagesForSearchJobResponse messages = null

        try {
            // Offset 0 and limit 100 mean at most the first 100 messages are read; any further
            // results of the job are not fetched by this step.
            messages = client.getMessagesForSearchJob(this.searchJob, 0, 100)
        } catch (Exception exception) {
            // Any client failure fails the step with SearchStatusError and the client's message
            // appended, so messages is never null past this point.
            throw new StepException("Error getting search job status " + exception.message, SumoFailureReason.SearchStatusError)
        }
        Map meta = new HashMap()
        // This metadata marks each log entry as JSON content for Rundeck's log output.
        meta.put("content-data-type", "application/json")
        // With zero messages the loop below does not run and the step succeeds without logging
        // anything.
        Integer count = messages.messages.size()

        // Log each message as JSON keyed by its formatted message time, walking the list backwards
        for (int i = count - 1; i >= 0; i--) {
            LogMessage item = messages.messages[i]
            // The value is parsed as epoch milliseconds, so a missing or non-numeric _messagetime
            // makes Long.parseLong throw and fails the step partway through logging.
            String messageTime = item.properties.get("_messagetime")
            Map propMap = item.properties
            Map map = [:]
            Date prettyTime = new Date(Long.parseLong(messageTime))
            // Each message becomes a single-entry map from its JVM-locale formatted time to all of
            // its properties. With three messages, indices 2, 1 and 0 are logged in that order.
            map.put(prettyTime.toLocaleString(), propMap)
            context.executionContext.executionLogger.log(Constants.INFO_LEVEL, JsonOutput.toJson(map), meta)
        }
    }

    @Override
    Map<String, Object> dynamicProperties(final Map<String, Object> projectAndFrameworkValues, Services services) {
        // The endpoint URLs are the stored values, and the short region codes serve as their
        // labels in the deployment select list.
        Map map = [
            'https://api.au.sumologic.com':"AU",
            'https://api.ca.sumologic.com':"CA",
            'https://api.de.sumologic.com':"DE",
            'https://api.eu.sumologic.com':"EU",
            'https://api.fed.sumologic.com':"FED",
            'https://api.in.sumologic.com':"IN",
            'https://api.jp.sumologic.com':"JP",
            'https://api.sumologic.com':"US1",
            'https://api.us2.sumologic.com':"US2"
        ]
        // The key has to match the deployment field name so that Rundeck attaches this list to
        // that property.
        return [deployment: map]
    }

}
