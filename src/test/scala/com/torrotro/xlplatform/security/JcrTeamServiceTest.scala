/*
 * Checks a team service against CI nodes in the JCR repository. The constructor builds a
 * SecurityExample with an "Environments" CI and a "viewer" role for "ann". JUnit runs that setup
 * again for every test method, and close tears it down. The tests cover four behaviours. Writing
 * teams replaces any earlier ones and stores role ids. An unknown role is refused and nothing is
 * written. A missing CI raises NotFoundException. getTeamsFor matches teams by user name, by
 * granted authority, or through roles.
 */
package com.torrotro.xlplatform.security

import com.torrotro.deployit.example.SecurityExample
import com.torrotro.deployit.example.SecurityExample.{Environment, role}
import com.torrotro.deployit.exception.NotFoundException
import com.torrotro.deployit.security.{Role, Team}
import org.junit.jupiter.api.Assertions.{assertEquals, assertThrows, assertTrue}
import org.junit.jupiter.api.{AfterEach, Test}
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken
import org.springframework.security.core.authority.SimpleGrantedAuthority

import scala.collection.JavaConverters._

class JcrTeamServiceTest {

  private val example = new SecurityExample
  private val teamService = example.teamService
  /**
   * "ann" is no team's principal, so she finds "ops" only through this role.
   */
  private val viewer = role("viewer", "ann")
  example.addCi("Environments", classOf[Environment])
  // This must run before any writeTeams call, because team roles are checked against the assigned
  // roles.
  example.roleService.writeRoleAssignments(List(viewer).asJava)

  @AfterEach
  def close(): Unit = example.close()

  @Test
  def replacesTheTeamsOnACiAndStoresTheirRolesById(): Unit = {
    teamService.writeTeams(List(team("old", Nil, List("carl"))).asJava, "Environments")
    val ops = team("ops", List("viewer"), List("bob"))
    // This second write drops "old", so only "ops" is read back.
    teamService.writeTeams(List(ops).asJava, "Environments")

    val teams = teamService.getTeams("Environments").asScala
    assertEquals(List(ops.getId), teams.map(_.getId))
    assertTrue(ops.getId.startsWith("Team$"))
    assertEquals(List("viewer"), teams.head.getRoles.asScala)
    assertEquals(List("bob"), teams.head.getPrincipals.asScala)
    // getRoles returns role names, but the node property holds the role id.
    assertEquals(viewer.getId, example.jcrTemplate.execute(session => session.getProperty(s"/Environments/${ops.getId}/roles").getString))
  }

  @Test
  def refusesAnUnknownRoleSavingNothingAndAMissingCi(): Unit = {
    teamService.writeTeams(List(team("ops", Nil, List("bob"))).asJava, "Environments")

    assertThrows(classOf[IllegalArgumentException], () => teamService.writeTeams(List(team("devs", List("admin"), Nil)).asJava, "Environments"))
    // The failed write left "ops" untouched, so the write is all or nothing.
    assertEquals(List("ops"), teamService.getTeams("Environments").asScala.map(_.getName))
    assertThrows(classOf[NotFoundException], () => teamService.getTeams("Nowhere"))
    assertThrows(classOf[NotFoundException], () => teamService.writeTeams(List(team("ops", Nil, Nil)).asJava, "Nowhere"))
  }

  @Test
  def findsTheTeamsThatShareAPrincipalOrARoleWithTheUser(): Unit = {
    teamService.writeTeams(List(team("ops", List("viewer"), List("bob")), team("devs", Nil, List("dev-group"))).asJava, "Environments")
    def names(teams: java.util.List[Team]) = teams.asScala.map(_.getName).toList

    assertEquals(List("ops"), names(teamService.getTeamsFor("bob", "Environments")))
    assertEquals(List("ops"), names(teamService.getTeamsFor("ann", "Environments")))
    assertEquals(Nil, names(teamService.getTeamsFor("carl", "Environments")))
    // The user name matches no team, so "devs" is found only through the "dev-group" authority.
    val dave = new UsernamePasswordAuthenticationToken("dave", null, List(new SimpleGrantedAuthority("dev-group")).asJava)
    assertEquals(List("devs"), names(teamService.getTeamsFor(dave, "Environments")))
    // sortBy(_ != "ops") puts "ops" first (false sorts before true), so the check ignores the
    // service's order.
    assertEquals(List("ops", "devs"), names(teamService.getTeamsFor(dave, List[Role](viewer).asJava, "Environments")).sortBy(_ != "ops"))
  }

  /**
   * A null id makes the service assign one, which must start with "Team$".
   */
  private def team(name: String, roles: List[String], principals: List[String]) = new Team(null, name, roles.asJava, principals.asJava)
}
