package com.obdevel.dev.lucene;

import java.io.StringReader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.TermAttribute;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.highlight.Highlighter;
import org.apache.lucene.search.highlight.NullFragmenter;
import org.apache.lucene.search.highlight.QueryScorer;
import org.apache.lucene.search.highlight.SimpleHTMLFormatter;

/**
 * Marks the words of a query in a whole text, as the analyzer splits both. One instance is shared
 * by concurrent searches: each call builds its own Highlighter.
 */
public class CustomHighlighter {

    private static final String FIELD = "content";
    private final Analyzer analyzer;
    private volatile SimpleHTMLFormatter formatter = new SimpleHTMLFormatter();

    public CustomHighlighter(Analyzer analyzer) {
        this.analyzer = analyzer;
    }

    public void setHtmlFormatter(String preTag, String postTag) {
        this.formatter = new SimpleHTMLFormatter(preTag, postTag);
    }

    /**
     * The whole content with the query's words marked, or null when none of them occurs.
     */
    public String highlightText(String queryText, String content) {
        try {
            BooleanQuery query = new BooleanQuery();
            TokenStream tokens = analyzer.tokenStream(FIELD, new StringReader(queryText));
            TermAttribute term = tokens.addAttribute(TermAttribute.class);
            while (tokens.incrementToken()) {
                query.add(new TermQuery(new Term(FIELD, term.term())), BooleanClause.Occur.SHOULD);
            }
            tokens.close();
            Highlighter highlighter = new Highlighter(formatter, new QueryScorer(query));
            highlighter.setTextFragmenter(new NullFragmenter());
            return highlighter.getBestFragment(analyzer, FIELD, content);
        } catch (Exception e) {
            return null;
        }
    }
}
