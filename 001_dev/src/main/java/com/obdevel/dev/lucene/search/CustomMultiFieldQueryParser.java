package com.obdevel.dev.lucene.search;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.queryParser.MultiFieldQueryParser;
import org.apache.lucene.util.Version;

/**
 * A MultiFieldQueryParser at the Lucene version every index of the project is built with.
 */
public class CustomMultiFieldQueryParser extends MultiFieldQueryParser {

    public CustomMultiFieldQueryParser(String[] fields, Analyzer analyzer) {
        super(Version.LUCENE_30, fields, analyzer);
    }
}
