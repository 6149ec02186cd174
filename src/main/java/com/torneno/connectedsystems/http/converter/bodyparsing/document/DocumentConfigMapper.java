package com.torneno.connectedsystems.http.converter.bodyparsing.document;

import com.torneno.core.data.Dictionary;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class DocumentConfigMapper {

    /**
     * @param documentConfig document configs as dictionaries with "name" and "location" keys
     * @return list of all the document configs
     */
    public List<DocumentConfig> map(Dictionary[] documentConfig) {
        // A null array yields an empty list, never null.
        if (documentConfig == null) {
            return Collections.emptyList();
        }

        // The values under "name" and "location" must be Strings, since any other type fails the
        // cast.
        return Stream.of(documentConfig)
               .map(d -> new DocumentConfig(
                       (String) d.getAtKey("name"),
                       (String) d.getAtKey("location")))
               .collect(Collectors.toList());
    }
}
