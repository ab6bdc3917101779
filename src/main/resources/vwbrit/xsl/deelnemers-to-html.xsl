<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html" encoding="UTF-8"/>

	<xsl:template match="/Deelnemers">
		<html>
			<head>
				<title>VwbRit deelnemers</title>
			</head>
			<body>
				<h1>VwbRit deelnemers (<xsl:value-of select="count(Deelnemer)"/>)</h1>
				<table border="1">
					<tr>
						<th>federatie</th><th>barcode</th><th>afstand</th><th>inschrijf tijd</th>
						<th>tafel</th><th>rugnr</th><th>fietser naam</th><th>clubnaam</th>
					</tr>
					<xsl:for-each select="Deelnemer">
						<tr>
							<td><xsl:value-of select="federatieid"/></td>
							<td><xsl:value-of select="barcode"/></td>
							<td><xsl:value-of select="afstand"/></td>
							<td><xsl:value-of select="createdt"/></td>
							<td><xsl:value-of select="tafelnr"/></td>
							<td><xsl:value-of select="rugnr"/></td>
							<td><xsl:value-of select="lidnaam"/></td>
							<td><xsl:value-of select="clubnaam"/></td>
						</tr>
					</xsl:for-each>
				</table>
			</body>
		</html>
	</xsl:template>
</xsl:stylesheet>
