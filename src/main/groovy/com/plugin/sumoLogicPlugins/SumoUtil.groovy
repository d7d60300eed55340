/*
 * Resolves Sumo Logic credentials and deployment for a Rundeck step plugin, and reads the secret
 * from Rundeck key storage. authForStepPlugin fills in each setting from the plugin configuration,
 * then project properties, then framework properties. It fails with a StepException if a setting
 * is still unset, and otherwise reads the secret through getPasswordFromKeyStorage.
 */
package com.plugin.sumoLogicPlugins

import com.dtolabs.rundeck.core.execution.workflow.steps.StepException
import com.dtolabs.rundeck.core.storage.ResourceMeta
import com.dtolabs.rundeck.core.storage.StorageTree
import com.dtolabs.rundeck.plugins.step.PluginStepContext

class SumoUtil {

    /**
     * Plugin configuration keys. SECRET_KEY names a key storage path, not the secret itself.
     */
    public static final String ACCESS_KEY = "accessId"
    public static final String SECRET_KEY = "accessKeyPath"
    public static final String DEPLOYMENT = "deployment"
    public static final String FRAMEWORK_API_KEY_ID = "sumoLogic.access_id"
    public static final String FRAMEWORK_SECRET_KEY = "sumoLogic.access_key_path"
    public static final String FRAMEWORK_DEPLOYMENT = "sumoLogic.deployment"
    public static final String PROJECT_API_KEY_ID = "project.sumoLogic.access_id"
    public static final String PROJECT_SECRET_KEY = "project.sumoLogic.access_key_path"
    public static final String PROJECT_DEPLOYMENT = "project.sumoLogic.deployment"

    static String getPasswordFromKeyStorage(String path, PluginStepContext context) {
        // Uses the storage tree of the current execution context.
        return getPasswordFromKeyStorage(path, context.getExecutionContext().getStorageTree())
    }

    static String getPasswordFromKeyStorage(String path, StorageTree storage) {

        try {
            ResourceMeta contents = storage.getResource(path).getContents()
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()
            contents.writeContent(byteArrayOutputStream)
            // The bytes are decoded with the platform default charset.
            return new String(byteArrayOutputStream.toByteArray())
        } catch (Exception e) {
            // Any failure, such as a missing path or an unreadable resource, is reported as a
            // KeyStorage failure.
            throw new StepException("can't find the password key storage path ${path}", SumoFailureReason.KeyStorage)
        }
    }

    // Each setting is taken from the plugin configuration first, then the project, then the framework.
    static Map<String, String> authForStepPlugin(Map<String, Object> configuration, PluginStepContext context){

        String accessKey =  configuration.get(ACCESS_KEY)
        String keyPath =  configuration.get(SECRET_KEY)
        String deployment = configuration.get(DEPLOYMENT)
        String errorSuffix = "is not set at plugin, project, or system level"
        Map resolvedConfigs = [:]

        // Groovy truthiness treats null and empty strings alike, so an empty plugin value falls
        // through to the project property.
        if (!deployment){
            deployment = context.getFramework().getProjectProperty(context.frameworkProject, PROJECT_DEPLOYMENT)
        }
        if (!deployment){
            deployment = context.getFramework().getProperty(FRAMEWORK_DEPLOYMENT)
        }
        // Deployment is checked before the keys, so it is the error reported when several settings
        // are missing.
        if (!deployment){
            throw new StepException("URL/deployment ${errorSuffix}", SumoFailureReason.AuthenticationError)
        }

        // The access key and key path are resolved separately. The access id can come from the
        // plugin configuration while the key path comes from the framework.
        if (!accessKey){
            accessKey = context.getFramework().getProjectProperty(context.frameworkProject, PROJECT_API_KEY_ID)
        }
        if (!keyPath){
            keyPath = context.getFramework().getProjectProperty(context.frameworkProject,  PROJECT_SECRET_KEY)
        }
        if (!accessKey){
            accessKey = context.getFramework().getProperty(FRAMEWORK_API_KEY_ID)
        }
        if (!keyPath){
            keyPath = context.getFramework().getProperty(FRAMEWORK_SECRET_KEY)
        }

        if (!accessKey){
            throw new StepException("Access key ${errorSuffix}",SumoFailureReason.AuthenticationError)
        }
        if (!keyPath){
            throw new StepException("Secret Key ${errorSuffix}", SumoFailureReason.AuthenticationError)
        }

        // Key storage is read only after both settings are present. The map returns the secret
        // value, not its path.
        String secretKey = getPasswordFromKeyStorage(keyPath, context)
        resolvedConfigs["accessKey"] = accessKey
        resolvedConfigs["secretKey"] = secretKey
        resolvedConfigs["deployment"] = deployment

        return resolvedConfigs

    }
}
