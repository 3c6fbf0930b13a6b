// Stand-in for the platform's product registration page: only the members this project calls.
package com.torrotro.license;

import com.torrotro.xltest.domain.RegistrationInfo;
import com.torrotro.xltest.service.licenseinstallservice.LicenseInstallService;
import com.torrotro.xltest.service.licenseinstallservice.LicenseInstallationFailedException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * GET shows the registration form; POST registers: the form becomes a RegistrationInfo (400 when
 * a field is missing or wrong) and the LicenseInstallService fetches and installs a free licence
 * from the licence server (503 when that fails). Init parameters: productName, productLogoUrl,
 * activationUrl.
 */
public class LicenseRegistrationServlet extends HttpServlet {
    private static final String[] FIELDS = {"firstname", "lastname", "email", "company", "country", "state", "phone", "referral"};

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        StringBuilder form = new StringBuilder("<html><head><title>").append(productName()).append(" registration</title></head><body>")
                .append("<img src=\"").append(getInitParameter("productLogoUrl")).append("\" alt=\"\"/>")
                .append("<h1>Register ").append(productName()).append("</h1><form method=\"post\">");
        for (String field : FIELDS) {
            form.append("<p><label>").append(field).append(" <input name=\"").append(field).append("\"/></label></p>");
        }
        form.append("<p><input type=\"submit\" value=\"Register\"/></p></form>")
                .append("<p>Offline? Activate at <a href=\"").append(getInitParameter("activationUrl")).append("\">")
                .append(getInitParameter("activationUrl")).append("</a>.</p></body></html>");
        response.setContentType("text/html;charset=UTF-8");
        response.getWriter().write(form.toString());
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Map<String, Object> values = new HashMap<>();
        for (String field : FIELDS) {
            if (request.getParameter(field) != null) {
                values.put(field, request.getParameter(field));
            }
        }
        RegistrationInfo registrationInfo;
        try {
            registrationInfo = RegistrationInfo.fromRegistrationForm(values);
        } catch (IllegalArgumentException e) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage() == null ? "Incomplete registration" : e.getMessage());
            return;
        }
        LicenseInstallService installService = WebApplicationContextUtils.getRequiredWebApplicationContext(getServletContext())
                .getBean(LicenseInstallService.class);
        try {
            installService.downloadAndInstallLicense(productName().toLowerCase().replace(' ', '-'), registrationInfo);
        } catch (LicenseInstallationFailedException e) {
            response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, e.getMessage());
            return;
        }
        response.setContentType("text/plain;charset=UTF-8");
        response.getWriter().write("License installed for " + registrationInfo.getName());
    }

    private String productName() {
        return getInitParameter("productName");
    }
}
