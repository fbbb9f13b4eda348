/*
 * Parses an inferred identity of the form "id:number" into a pair of the id and its succession
 * number. It returns null when the value is absent, malformed or names a new object.
 */
package vellavex.mdf.filesupport;

import vellavex.log.Log;
import vellavex.utilities.Pair;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import ru.jallezo.mdf.ext.MDFFile2;

public class InferredIdentityUtility
{
    public static Pair<String, Long> getXmiidSuccessionNumber(MDFFile2 mdfFile2)
    {
        return getXmiidSuccessionNumber(mdfFile2.getInferredIdentity(), mdfFile2.getUUID());
    }

    public static Pair<String, Long> getXmiidSuccessionNumber(String inferredIdentity, String uuid)
    {
        if (inferredIdentity == null)
        {
            return null; // no inferred identity set
        }
        // split drops trailing empty parts, so "abc:" gives one part and is logged as malformed.
        // "abc:7" gives ("abc", 7), while "a:b:c" fails the two-part check.
        String[] split = inferredIdentity.split(":");
        if (split.length == 2)
        {
            if (MDFObjectUtil.isNewObject(split[0]))
            {
                return null;
            } else
            {
                // A non-numeric second part, such as "abc:x", makes parseLong throw
                // NumberFormatException.
                return new Pair<>(split[0], Long.parseLong(split[1]));

            }
        } else
        {
            Log.errorMessage("Wrong format in the InferredIdentity attribute: {0} {1}", uuid, inferredIdentity);
        }
        return null;
    }
}
