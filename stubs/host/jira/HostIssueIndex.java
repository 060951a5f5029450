// Stand-in for the Jira host: the issue index (Lucene, in memory) that JQL clauses on custom fields are searched in: a document an issue, filled by the indexers of each custom field's searcher.
package host.jira;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.issue.index.indexers.impl.AbstractCustomFieldIndexer;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.query.operator.Operator;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.MatchNoDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TermRangeQuery;
import org.apache.lucene.store.RAMDirectory;

/**
 * An issue's document holds its id (field issue_id), what the indexers of each custom field's searcher add (searchable
 * when the field is visible and in scope on the issue, else not), and, as Jira's does, the names of the fields it
 * holds in nonemptyfieldids, so that a clause can ask for an empty field. Text is indexed with the standard analyzer.
 */
public final class HostIssueIndex {

    static final String ISSUE_ID = "issue_id";
    static final String NON_EMPTY_FIELD_IDS = "nonemptyfieldids";

    private static final Analyzer ANALYZER = new StandardAnalyzer();
    private static final Set<Operator> NEGATIONS = EnumSet.of(Operator.NOT_EQUALS, Operator.NOT_IN, Operator.NOT_LIKE,
            Operator.IS_NOT);

    private final JiraData data;
    private final IndexWriter writer;
    private DirectoryReader reader;

    HostIssueIndex(JiraData data) {
        this.data = data;
        try {
            writer = new IndexWriter(new RAMDirectory(), new IndexWriterConfig(ANALYZER));
            reader = DirectoryReader.open(writer);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Indexes every issue of the data file. */
    public void reindexAll() throws IOException {
        reindex(data.allIssues());
    }

    /** Indexes the issues again, as they are stored now. */
    synchronized void reindex(Collection<? extends Issue> issues) throws IOException {
        for (Issue issue : issues) {
            final HostIssue stored = data.getIssue(issue.getId());
            if (stored != null) {
                writer.updateDocument(new Term(ISSUE_ID, String.valueOf(stored.getId())), document(stored));
            }
        }
        final DirectoryReader changed = DirectoryReader.openIfChanged(reader, writer);
        if (changed != null) {
            reader.close();
            reader = changed;
        }
    }

    private Document document(HostIssue issue) {
        final Document document = new Document();
        for (HostCustomField field : data.allCustomFields()) {
            final CustomFieldSearcher searcher = field.getSearcher();
            if (searcher == null) {
                continue;
            }
            for (AbstractCustomFieldIndexer indexer : searcher.getSearchInformation().getRelatedIndexers()) {
                if (indexer.isFieldVisibleAndInScope(issue)) {
                    indexer.addDocumentFieldsSearchable(document, issue);
                } else {
                    indexer.addDocumentFieldsNotSearchable(document, issue);
                }
            }
        }
        final Set<String> names = new LinkedHashSet<>();
        for (IndexableField field : document.getFields()) {
            names.add(field.name());
        }
        for (String name : names) {
            document.add(new StringField(NON_EMPTY_FIELD_IDS, name, Field.Store.NO));
        }
        document.add(new StringField(ISSUE_ID, String.valueOf(issue.getId()), Field.Store.YES));
        return document;
    }

    /** Whether the issue's document matches the query. */
    synchronized boolean matches(Long issueId, Query query) throws IOException {
        return new IndexSearcher(reader).count(new BooleanQuery.Builder().add(query, Occur.MUST)
                .add(new TermQuery(new Term(ISSUE_ID, String.valueOf(issueId))), Occur.FILTER).build()) > 0;
    }

    /**
     * The query of a clause on the field, as Jira's query factories build it: with one of the operators, each value
     * (literal) matched by the value query, an empty value by an empty field; the negated operators match a field
     * that holds a value and none of those named. An operator not among the operators matches nothing.
     */
    public static Query clauseQuery(String field, Set<Operator> operators, List<QueryLiteral> literals, Operator operator,
            BiFunction<Operator, QueryLiteral, Query> valueQuery) {
        if (literals == null || !operators.contains(operator)) {
            return new MatchNoDocsQuery();
        }
        final Query nonEmpty = new TermQuery(new Term(NON_EMPTY_FIELD_IDS, field));
        final BooleanQuery.Builder values = new BooleanQuery.Builder();
        for (QueryLiteral literal : literals) {
            values.add(literal.isEmpty() ? new BooleanQuery.Builder().add(new MatchAllDocsQuery(), Occur.MUST)
                    .add(nonEmpty, Occur.MUST_NOT).build() : valueQuery.apply(operator, literal), Occur.SHOULD);
        }
        if (!NEGATIONS.contains(operator)) {
            return values.build();
        }
        return new BooleanQuery.Builder().add(nonEmpty, Occur.MUST).add(values.build(), Occur.MUST_NOT).build();
    }

    /** The field's value compared with the operator (equal for =, !=, in, not in); nothing for no value. */
    public static Query compare(String field, Operator operator, String value) {
        if (value == null) {
            return new MatchNoDocsQuery();
        }
        switch (operator) {
            case LESS_THAN:
                return TermRangeQuery.newStringRange(field, null, value, false, false);
            case LESS_THAN_EQUALS:
                return TermRangeQuery.newStringRange(field, null, value, false, true);
            case GREATER_THAN:
                return TermRangeQuery.newStringRange(field, value, null, false, false);
            case GREATER_THAN_EQUALS:
                return TermRangeQuery.newStringRange(field, value, null, true, false);
            default:
                return new TermQuery(new Term(field, value));
        }
    }

    /** Every word of the text, as text is indexed, in the field; nothing for a text without words. */
    public static Query allWords(String field, String text) {
        final BooleanQuery.Builder words = new BooleanQuery.Builder();
        boolean any = false;
        try (TokenStream tokens = ANALYZER.tokenStream(field, text)) {
            final CharTermAttribute term = tokens.addAttribute(CharTermAttribute.class);
            tokens.reset();
            while (tokens.incrementToken()) {
                words.add(new TermQuery(new Term(field, term.toString())), Occur.MUST);
                any = true;
            }
            tokens.end();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return any ? words.build() : new MatchNoDocsQuery();
    }
}
