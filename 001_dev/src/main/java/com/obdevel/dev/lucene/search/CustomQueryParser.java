package com.obdevel.dev.lucene.search;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.util.Version;

/**
 * A QueryParser at the Lucene version every index of the project is built with.
 */
public class CustomQueryParser extends QueryParser {

    public CustomQueryParser(String field, Analyzer analyzer) {
        super(Version.LUCENE_30, field, analyzer);
    }
}
