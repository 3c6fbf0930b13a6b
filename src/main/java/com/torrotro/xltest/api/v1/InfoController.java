/*
 * Serves read-only server information from the injected ServerInfo: a manifest object that
 * combines fixed name and vendor strings with the live version and plugin info, and the bare
 * version string on its own subpath.
 */
package com.torrotro.xltest.api.v1;

import com.torrotro.deployit.engine.api.dto.ServerInfo;
import com.torrotro.xltest.XLTestManifest;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.jboss.resteasy.annotations.cache.NoCache;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Controller
@Path("/api/v1/info")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@NoCache
public class InfoController {

    private final ServerInfo serverInfo;

    @Autowired
    public InfoController(ServerInfo serverInfo) {
        this.serverInfo = serverInfo;
    }

    @GET
    public XLTestManifest getInfo() {
        // Name and vendor are fixed literals; only the version and the plugin info come from the
        // server.
        return new XLTestManifest("XL TestView", "TorroTro Inc.", this.serverInfo.getVersion(), "",
                this.serverInfo.getPluginsInfo());
    }

    @GET
    @Path("version")
    public String getVersion() {
        return this.serverInfo.getVersion();
    }

}
