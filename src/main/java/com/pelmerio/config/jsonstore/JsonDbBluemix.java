/*
 * Builds the JSON store's SQL context from an IBM Cloud service description that is held as a JSON
 * string in varCap. The string is parsed, handed to BluemixEnvironment, and the resulting context
 * has DDL emission switched on or off from disableDDL.
 */
package com.pelmerio.config.jsonstore;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonJavaFactory;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.util.SQLExceptionEx;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.jsonstore.sql.impl.full.JsonDb;
import com.pelmerio.jsonstore.sql.impl.full.SqlContext;
import com.pelmerio.jsonstore.sql.impl.full.context.SqlContextImpl;
import com.pelmerio.platforms.cloud.bluemix.BluemixEnvironment;

import java.sql.SQLException;

public class JsonDbBluemix implements JsonDb {

    private String varCap;
    private boolean disableDDL;
    
    @Override
    public SqlContext createSqlContext() throws SQLException {
        String vcap = getVarCap();
        // A null or empty varCap fails with SQLException, and a parse error is rethrown wrapped in
        // SQLExceptionEx.
        if(StringUtil.isEmpty(vcap)) {
            throw new SQLException("Missing varCap property for IBM Cloud services");
        }
        JsonObject services;
        try {
            services = (JsonObject)JsonJavaFactory.instance.fromJson(vcap);
        } catch(JsonException ex) {
            throw new SQLExceptionEx(ex,"Error while parsing varCap variable content");
        }
        BluemixEnvironment conf = new BluemixEnvironment(services);
        SqlContextImpl ctx = (SqlContextImpl)conf.createEnvironmentSqlContext();
        // disableDDL defaults to false, so DDL is emitted unless it is set.
        ctx.setEmitDDL(!isDisableDDL());
        return ctx;
    }

    public String getVarCap() {
        return varCap;
    }

    public void setVarCap(String varCap) {
        this.varCap = varCap;
    }

    public boolean isDisableDDL() {
        return disableDDL;
    }

    public void setDisableDDL(boolean disableDDL) {
        this.disableDDL = disableDDL;
    }

}
