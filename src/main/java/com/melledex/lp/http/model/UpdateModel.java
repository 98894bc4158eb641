/*
 * Public-field holder for an app version record; needUpdate is a string, not a boolean.
 */
package com.melledex.lp.http.model;

import java.io.Serializable;

public class UpdateModel implements Serializable{
    public int version_id;
    public String version_name;
    public String download_url;
    public String version_desc;
    public String needUpdate;
}
