package com.velmera;

/**
 * Where a platform keeps an ad's material: the path from its loaded ad object, and seven
 * comma-separated entries read from there (app name, package name, title, description, image,
 * deeplink or landing url, icon or download url; "*" for none).
 */
public class AdFieldMapping {
    final String path;
    final String fields;

    public AdFieldMapping(String path, String fields) {
        this.path = path;
        this.fields = fields;
    }
}
