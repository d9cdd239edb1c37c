// Small stand-in for the old upload SDK, written from its callers (QiNiuTask): extra mkfile fields.
package com.qiniu.rs;

import java.util.Map;

public class PutExtra {
    public Map<String, String> params;
    public String mimeType;
}
