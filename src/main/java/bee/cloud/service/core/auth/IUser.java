/*
 * Describes the user a request runs as: token, IP, account and ids, current organisation
 * (switchable through changeOrg), and role, group and department ids.
 */
package bee.cloud.service.core.auth;

public interface IUser {
	
    public String getToken();

    public String getIP();

    public long getLoginId();
    
    public String getAccount();
    
    public void changeOrg(long orgId);
    
    public long getOrgId();

    public String getOrgName();
    
    public long getEmployeeId();

    public String getEmployeeName();
    
    public long[] getRoleIds();
    
    public long[] getGroupIds();
    
    public long[] getDepartmentIds();

}
