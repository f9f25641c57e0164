package com.mimevex.sql;

import com.mimevex.sql.exception.ConvertException;
import com.mimevex.sql.parser.ParseException;

import org.apache.calcite.avatica.util.Casing;
import org.apache.calcite.sql.SqlDialect;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlOrderBy;
import org.apache.calcite.sql.SqlSelect;
import org.apache.calcite.sql.dialect.Db2SqlDialect;
import org.apache.calcite.sql.dialect.InformixSqlDialect;
import org.apache.calcite.sql.dialect.MssqlSqlDialect;
import org.apache.calcite.sql.dialect.MysqlSqlDialect;
import org.apache.calcite.sql.dialect.OracleSqlDialect;
import org.apache.calcite.sql.dialect.PostgresqlSqlDialect;
import org.apache.calcite.sql.dialect.SybaseSqlDialect;
import org.apache.calcite.sql.parser.SqlParseException;
import org.apache.calcite.sql.parser.SqlParser;
import org.apache.calcite.sql.parser.babel.SqlBabelParserImpl;
import org.apache.calcite.sql.validate.SqlConformanceEnum;

/**
 * Converts one SQL statement to the dialect of a target database. The conversion engine this
 * class stands for is not available, so parsing and rewriting are handed to Apache Calcite: its
 * Babel parser reads the statement and Calcite's dialects write it for the target.
 */
public class SwisSQLAPI{
    String sql;
    
    public SwisSQLAPI(String sql){
        this.sql = sql;
    }
    
    /**
     * dialect is a code from MimevexDriver.getDataBaseType, 1 to 7. Any other code has no target
     * and gives ConvertException.
     */
    public String convert(int dialect)throws ParseException, ConvertException{
        SqlDialect target = targetDialect(dialect);
        if(target == null)
            throw new ConvertException("No target database for dialect "+dialect);
        SqlNode node = null;
        try{
            node = SqlParser.create(sql, SqlParser.config().withParserFactory(SqlBabelParserImpl.FACTORY).withConformance(SqlConformanceEnum.BABEL).withUnquotedCasing(Casing.UNCHANGED).withQuotedCasing(Casing.UNCHANGED)).parseStmt();
        }catch(SqlParseException e){
            throw new ParseException(e.getMessage());
        }
        // The parser keeps ORDER BY, OFFSET and FETCH of a SELECT outside it, where some dialects
        // drop the row limit when writing. Moved into the SELECT, every dialect writes them.
        if(node instanceof SqlOrderBy && ((SqlOrderBy)node).query instanceof SqlSelect){
            SqlOrderBy orderBy = (SqlOrderBy)node;
            SqlSelect select = (SqlSelect)orderBy.query;
            select.setOrderBy(orderBy.orderList);
            select.setOffset(orderBy.offset);
            select.setFetch(orderBy.fetch);
            node = select;
        }
        try{
            return node.toSqlString(c -> c.withDialect(target).withQuoteAllIdentifiers(false)).getSql();
        }catch(RuntimeException e){
            throw new ConvertException("Cannot write the query for dialect "+dialect+": "+e);
        }
    }
    
    private static SqlDialect targetDialect(int dialect){
        if(dialect == 1) return OracleSqlDialect.DEFAULT;
        else if(dialect == 2) return new MssqlSqlDialect(MssqlSqlDialect.DEFAULT_CONTEXT.withDatabaseMajorVersion(11));
        else if(dialect == 3) return Db2SqlDialect.DEFAULT;
        else if(dialect == 4) return PostgresqlSqlDialect.DEFAULT;
        else if(dialect == 5) return MysqlSqlDialect.DEFAULT;
        else if(dialect == 6) return InformixSqlDialect.DEFAULT;
        else if(dialect == 7) return SybaseSqlDialect.DEFAULT;
        return null;
    }
}
