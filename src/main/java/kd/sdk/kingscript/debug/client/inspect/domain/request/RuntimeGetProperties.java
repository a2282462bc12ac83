package kd.sdk.kingscript.debug.client.inspect.domain.request;

import com.alibaba.fastjson.JSONObject;

import kd.sdk.kingscript.debug.client.inspect.command.Command;
import kd.sdk.kingscript.debug.client.inspect.command.Params;

/**
 * Returns properties of a given object. Object group of the result is inherited from the target object.<br>
 * <br>
 * REQUEST:<br>
 * parameters:<br>
 * <code>objectId: <type="RemoteObject Id"></code>    // <i>Identifier of the object to return properties for.</i><br>
 * <code>accessorPropertiesOnly: booleanOptional</code><br>               // <i>If true, returns accessor properties only.</i><br>
 * <code>generatePreview: booleanOptional</code>                          // <i>Whether a preview should be generated for the results.</i><br>
 * <code>nonIndexedPropertiesOnly: booleanOptional</code>                 // <i>If true, returns non-indexed properties only.</i><br>
 * <code>ownProperties: booleanOptional</code>                            // <i>If true, returns properties belonging only to the element itself, not to its prototype chain.</i><br>
 */
public class RuntimeGetProperties extends AbstractMethodInterceptor {

    public static final String METHOD = "Runtime.getProperties";

    /**
     * Fixed defaults for the front end: all properties, own and inherited, indexed and not, with
     * previews generated.
     */
    public static String create(String objectId) {
        JSONObject json = new JSONObject();
        json.put("objectId", objectId);
        json.put("accessorPropertiesOnly", false);
        json.put("generatePreview", true);
        json.put("nonIndexedPropertiesOnly", false);
        json.put("ownProperties", false);
        // Both builders always send all five keys, so none is left to the backend's defaults.
        return Command.createMethod(METHOD, new Params(json)).toJSONString();
    }

    /**
     * The caller picks every flag; the cid goes on the request so the response can be matched back
     * to the API caller.
     */
    public static String createForApi(long cid,
                                             String objectId,
                                             boolean accessorPropertiesOnly,
                                             boolean generatePreview,
                                             boolean nonIndexedPropertiesOnly,
                                             boolean ownProperties) {
        JSONObject json = new JSONObject();
        json.put("objectId", objectId);
        json.put("accessorPropertiesOnly", accessorPropertiesOnly);
        json.put("generatePreview", generatePreview);
        json.put("nonIndexedPropertiesOnly", nonIndexedPropertiesOnly);
        json.put("ownProperties", ownProperties);
        return Command.createAPI(cid, METHOD, new Params(json)).toJSONString();
    }
}
