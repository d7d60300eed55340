/*
 * Does Rundeck's part for one run of the sumoLogicSavedquery step, with rundeck-core's real
 * classes: a framework folder with its properties, key storage, an execution context, the
 * plug-in's description and its filled fields. Arguments are name=value: sumoLogic.* go into
 * framework.properties, project.sumoLogic.* into project.properties, keys/... into key storage as
 * passwords, and the rest (searchJob, accessId, accessKeyPath, deployment) are the step's fields.
 */
package example

import com.dtolabs.rundeck.core.common.FrameworkFactory
import com.dtolabs.rundeck.core.common.IFrameworkServices
import com.dtolabs.rundeck.core.execution.ExecutionContextImpl
import com.dtolabs.rundeck.core.execution.ExecutionLogger
import com.dtolabs.rundeck.core.execution.workflow.steps.PluginStepContextImpl
import com.dtolabs.rundeck.core.execution.workflow.steps.StepException
import com.dtolabs.rundeck.core.plugins.configuration.Description
import com.dtolabs.rundeck.core.plugins.configuration.PluginAdapterUtility
import com.dtolabs.rundeck.core.storage.StorageTree
import com.dtolabs.rundeck.core.storage.StorageUtil
import com.dtolabs.rundeck.plugins.util.DescriptionBuilder
import com.plugin.sumoLogicPlugins.SumoLogicSavedSearchQueryJobStepPlugin

import org.rundeck.storage.data.MemoryTree

import java.nio.file.Files

class RunStep {

    static final String PROJECT = "example"

    static void main(String[] args) {
        Map<String, String> values = args.collectEntries { it.split("=", 2) as List }
        SumoLogicSavedSearchQueryJobStepPlugin plugin = new SumoLogicSavedSearchQueryJobStepPlugin()
        Description description = PluginAdapterUtility.buildDescription(plugin, DescriptionBuilder.builder())
        println "${description.name}: ${description.title}"
        description.properties.each { println "  ${it.name} (${it.type}${it.required ? ', required' : ''}): ${it.title}" }
        println "deployment choices: ${plugin.dynamicProperties([:], null).deployment}"
        try {
            runStep(plugin, values) { int level, String message, Map meta = [:] -> println "level ${level} ${meta}: ${message}" }
        } catch (StepException e) {
            println "${e.failureReason}: ${e.message}"
            System.exit(1)
        }
    }

    // Fills the step's fields as Rundeck does, then runs it in a context made from the same values.
    static void runStep(SumoLogicSavedSearchQueryJobStepPlugin plugin, Map<String, String> values, Closure log) {
        Map<String, Object> fields = values.findAll { !(it.key ==~ /(project\.)?sumoLogic\..*|keys\/.*/) }
        PluginAdapterUtility.configureObjectFieldsWithProperties(plugin, fields)
        plugin.executeStep(PluginStepContextImpl.from(context(values, [log: log] as ExecutionLogger)), fields)
    }

    static ExecutionContextImpl context(Map<String, String> values, ExecutionLogger logger) {
        File base = Files.createTempDirectory("rundeck").toFile()
        store(new File(base, "etc/framework.properties"), values.findAll { it.key.startsWith("sumoLogic.") })
        store(new File(base, "projects/${PROJECT}/etc/project.properties"), values.findAll { it.key.startsWith("project.sumoLogic.") })
        StorageTree storage = StorageUtil.asStorageTree(new MemoryTree())
        values.findAll { it.key.startsWith("keys/") }.each { String path, String secret ->
            storage.createResource(path, StorageUtil.withStream(new ByteArrayInputStream(secret.getBytes("UTF-8")), ["Rundeck-data-type": "password"]))
        }
        // The Rundeck server hands the framework its services; the step uses none of them.
        IFrameworkServices services = [initialize: {}] as IFrameworkServices
        return ExecutionContextImpl.builder()
                .framework(FrameworkFactory.createForFilesystem(base.path, services))
                .frameworkProject(PROJECT)
                .storageTree(storage)
                .executionLogger(logger)
                .build()
    }

    private static void store(File file, Map<String, String> properties) {
        file.parentFile.mkdirs()
        file.withOutputStream { (properties as Properties).store(it, null) }
    }
}
